/*
 * Shows the image file named by the "pic" intent extra inside an ImageEditor view. The btn_save
 * button only closes the activity, so nothing is written back.
 */
package com.zenmetor.guardian;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zenmetor.util.UIUtil;
import com.zenmetor.widget.ImageEditor;

import java.util.Random;

public class HomeworkDetailImageViewActivity extends ActionBarActivity {
	
	Button                mImageSave;
	ImageEditor       mImageEditor;
	String                mPicFileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_homework_detail_image_view);
		
		mImageSave = (Button)this.findViewById(R.id.btn_save);
		mImageSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				HomeworkDetailImageViewActivity.this.finish();
			}
		});
		
		mImageEditor = (ImageEditor)this.findViewById(R.id.edit_homework_imgEditor);
        
        mPicFileName = getIntent().getStringExtra("pic");                   
        // decodeFile returns null when the path cannot be decoded; the editor then keeps its
        // layout content, and only the log line records the path.
        Bitmap bitmap = BitmapFactory.decodeFile(mPicFileName);    
        if (bitmap != null)
        	mImageEditor.setImageBitmap(bitmap);    
        Log.i("NativePubHomeworkPicActivity", "Edit image:" + mPicFileName); 
		            
	}
	
	final private Random mRndGen = new Random();
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		  case android.R.id.home: 
			  finish();
				break;
		}
		// Always reports the item as handled, including ids other than home.
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}

}
