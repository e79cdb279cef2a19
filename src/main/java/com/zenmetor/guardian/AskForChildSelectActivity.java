/*
 * Lets the user pick one of their children and returns the choice to the activity that started it.
 * It reads the student list from Profile and builds one map per student. A SimpleAdapter subclass
 * draws each row, checks the box of the previously chosen child, and tags the row view with an
 * AskForChildItemData. A tap on a row returns that tag as the serializable "result" extra with
 * RESULT_OK and finishes. AskSMSForLeaveActivity starts this screen with request code 2.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenmetor.adapter.AskForChildItemData;
import com.zenmetor.util.Profile;
import com.zenmetor.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AskForChildSelectActivity extends ActionBarActivity {

	private List<AskForChildItemData> mAskForChildSelectDatas = new ArrayList<AskForChildItemData>();

	/**
	 * Holds the previously chosen child name from the "content" extra. It stays "" when the extra
	 * is missing, and each student's name is compared against it to decide which row starts
	 * checked.
	 */
	private String mAskForChildName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIUtil.setStatusBarBg(this);

		setContentView(R.layout.activity_ask_for_child_select);

		ListView mAskForChildSelectList = (ListView) findViewById(R.id.lt_ask_for_child_select);

		// Both null checks are needed because the screen can be started with no extras at all, as
		// happens before any child has been chosen.
		if(getIntent().getExtras() != null){
			if(getIntent().getExtras().getString("content") != null){
				mAskForChildName = getIntent().getExtras().getString("content");
			}
		}
		
		// The SimpleAdapter binds only "title". The "staffphone" and "ischecker" entries are read
		// back in getView.
		List<HashMap<String, Object>> recordsSaveInternalListDatas = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, String> stuInfoItem : Profile.getInstance()
				.getStudentsInfo()) {
			HashMap<String, Object> mapItem = new HashMap<String, Object>();
			mapItem.put("staffphone", stuInfoItem.get("phone"));
			mapItem.put("title", stuInfoItem.get("stuname"));
			// This is a plain name comparison. If two students share the chosen name, both rows
			// start checked.
			mapItem.put("ischecker", mAskForChildName.equals(stuInfoItem.get("stuname")));
			recordsSaveInternalListDatas.add(mapItem);
		}

		mAskForChildSelectList
				.setAdapter(new SimpleAdapter(AskForChildSelectActivity.this,
						recordsSaveInternalListDatas,
						R.layout.list_ask_for_leave_child_item,
						new String[] { "title" },
						new int[] { R.id.text_ask_for_child_select_item }) {
					// Sets the checkbox and builds the row's tag. A recycled view's existing tag
					// is reused, and all three fields are overwritten, so a tag never carries data
					// from the row it showed before.
					public View getView(int position, View convertView,
							ViewGroup parent) {

						View view = super.getView(position, convertView,
								parent);
						HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
						if (map != null) {

							TextView studentName = (TextView) view
									.findViewById(R.id.text_ask_for_child_select_item);
							CheckBox studentCheck = (CheckBox) view
									.findViewById(R.id.check_ask_for_child_select_item);
							studentName.setText((String) map.get("title"));
							studentCheck.setChecked((Boolean) map
									.get("ischecker"));

							AskForChildItemData askForChildData = null;
							if (view.getTag() == null) {
								askForChildData = new AskForChildItemData();
							} else {
								askForChildData = (AskForChildItemData) view
										.getTag();
							}

							// copyValueOf copies the characters into a new String. A null "title"
							// or "phone" in a student record throws here, because toCharArray is
							// called on it.
							askForChildData.studentName = String
									.copyValueOf(((String) map.get("title"))
											.toCharArray());
							askForChildData.itemIsChecked = (Boolean) map
									.get("ischecker");

							askForChildData.staffPhone = String
									.copyValueOf(((String) map.get("staffphone"))
											.toCharArray());
							view.setTag(askForChildData);
						}
						return view;
					}
				});

		mAskForChildSelectList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tag comes from getView, so it holds the tapped row's name, phone and
						// checked flag. The caller receives it through onActivityResult.
						if (view.getTag() != null) {
							AskForChildItemData saveInternalData = (AskForChildItemData) view
									.getTag();

							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("result", saveInternalData);
							intent.putExtras(bundle);

							setResult(RESULT_OK, intent);
							finish();
						}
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated, so the action bar shows no menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing here sets no result, so the caller gets RESULT_CANCELED with null data.
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
		}
	}

}
