/*
 * Hosts a menu of four rows: product introduction, product manual, help and feedback, and common
 * questions. Each row opens its own screen, and the screen keeps no state of its own.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenmetor.util.UIUtil;

public class AboutProductionActivity extends ActionBarActivity {

	/**
	 * Each click listener starts its target activity with an explicit intent and no extras. Back
	 * returns here, since nothing calls finish() on the way out.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIUtil.setStatusBarBg(this);

		setContentView(R.layout.activity_about_production);

		// 产品介绍
		RelativeLayout mProductionIntroduceArea = (RelativeLayout) findViewById(R.id.area_about_production_introduction);
		mProductionIntroduceArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutProductionActivity.this,
						ProductionIntroduceActivity.class);
				startActivity(intent);
			}
		});

		// 产品使用说明
		RelativeLayout mProductionManualArea = (RelativeLayout) findViewById(R.id.area_about_production_manual);
		mProductionManualArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutProductionActivity.this,
						ProductMaunalActivity.class);
				startActivity(intent);
			}
		});

		// 帮助与反馈
		RelativeLayout mHelpFeedbackArea = (RelativeLayout) findViewById(R.id.area_about_help_feedback);
		mHelpFeedbackArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutProductionActivity.this,
						HelpFeedbackActivity.class);
				startActivity(intent);
			}
		});

		// 常见问题
		RelativeLayout mQuestionAndAnswerArea = (RelativeLayout) findViewById(R.id.area_about_question_and_answer);
		mQuestionAndAnswerArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutProductionActivity.this,
						QuestionAndAnswerActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * All three orientation branches are empty, so a configuration change only gets the superclass
	 * handling.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is handled, and it closes the screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, so every menu selection is treated as consumed, even
		// unmatched ones.
		return true;
	}

}
