/*
 * Lets the user pick how long records are kept from five fixed choices, one week through six
 * months, with IDs 1 to 5. The stored choice is read from the Parameter singleton and used to mark
 * the matching row. The tapped row's ID then overwrites it before the screen closes. The options
 * are copied into maps for a SimpleAdapter whose getView also sets each checkbox and hangs a
 * RecordsSaveInternalData on the row as its tag, and the click listener reads only that tag.
 */
package com.zenmetor.guardian;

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

import com.zenmetor.adapter.RecordsSaveInternalData;
import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 记录保存时间
 * 
 */
public class RecordsSaveInternalActivity extends ActionBarActivity {

	// 保存时间列表
	private List<RecordsSaveInternalData> mRecordSaveInternalDatas = new ArrayList<RecordsSaveInternalData>();

	// 保存时间列表控件
	private ListView mRecordsSaveInternalList;

	/**
	 * Replaced in onCreate by the stored ID; any value outside 1–5, such as this initial -1,
	 * leaves every row unchecked.
	 */
	private int mRecordSaveInternalID = -1;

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
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIUtil.setStatusBarBg(this);
		
		// Must be read before the options are built, since each option's checked flag is compared
		// against it.
		mRecordSaveInternalID = Parameter.getInstance().getRecordSaveInternalID();

		setContentView(R.layout.activity_records_save_internal);

		mRecordsSaveInternalList = (ListView) this.findViewById(R.id.lt_records_save_internal);

		RecordsSaveInternalData data = new RecordsSaveInternalData();
		data.mRecordSaveInternalTitle = "1个星期";
		data.mRecordSaveInternalID = Config.IDRecordInternalOneWeek;
		// Only the option whose ID equals the stored one is checked; for example, a stored 3
		// checks the 1个月 row.
		data.mRecordSaveInternalIsChecked = (mRecordSaveInternalID == data.mRecordSaveInternalID);
		mRecordSaveInternalDatas.add(data);
		data = new RecordsSaveInternalData();
		data.mRecordSaveInternalTitle = "2个星期";
		data.mRecordSaveInternalID = Config.IDRecordInternalTwoWeek;
		data.mRecordSaveInternalIsChecked = (mRecordSaveInternalID == data.mRecordSaveInternalID);
		mRecordSaveInternalDatas.add(data);
		data = new RecordsSaveInternalData();
		data.mRecordSaveInternalTitle = "1个月";
		data.mRecordSaveInternalID = Config.IDRecordInternalOneMouth;
		data.mRecordSaveInternalIsChecked = (mRecordSaveInternalID == data.mRecordSaveInternalID);
		mRecordSaveInternalDatas.add(data);
		data = new RecordsSaveInternalData();
		data.mRecordSaveInternalTitle = "3个月";
		data.mRecordSaveInternalID = Config.IDRecordInternalThreeMouth;
		data.mRecordSaveInternalIsChecked = (mRecordSaveInternalID == data.mRecordSaveInternalID);
		mRecordSaveInternalDatas.add(data);
		data = new RecordsSaveInternalData();
		data.mRecordSaveInternalTitle = "6个月";
		data.mRecordSaveInternalID = Config.IDRecordInternalSixMouth;
		data.mRecordSaveInternalIsChecked = (mRecordSaveInternalID == data.mRecordSaveInternalID);
		mRecordSaveInternalDatas.add(data);

		// Each map carries title, ischecker and id, and getView casts these back to String,
		// Boolean and Integer, so the value types must stay as they are put here.
		List<HashMap<String, Object>> mRecordsSaveInternalListDatas = new ArrayList<HashMap<String, Object>>();
		for (RecordsSaveInternalData item : mRecordSaveInternalDatas) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", item.mRecordSaveInternalTitle);
			map.put("ischecker", item.mRecordSaveInternalIsChecked);
			map.put("id", item.mRecordSaveInternalID);
			mRecordsSaveInternalListDatas.add(map);
		}

		// The from/to arrays bind only the title; the checkbox and the tag are set by hand in
		// getView.
		SimpleAdapter mRecordsSaveInternalListAdapter = new SimpleAdapter(this, mRecordsSaveInternalListDatas,
				R.layout.list_records_save_internal_item, new String[] { "title" }, new int[] {
				R.id.text_records_save_internal }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = super.getView(position, convertView, parent);

				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
				if (map != null) {
					TextView title = (TextView) rowView.findViewById(R.id.text_records_save_internal);
					CheckBox ischecker = (CheckBox) rowView.findViewById(R.id.check_records_save_internal);
					title.setText((String) map.get("title"));
					// Set on every bind, because a recycled row would otherwise keep the checked
					// state of the row it showed before.
					ischecker.setChecked((Boolean) map.get("ischecker"));
					RecordsSaveInternalData data = null;
					// A recycled row already carries a data object from its earlier position, so
					// that object is reused and overwritten, and the tag always matches the row
					// now shown.
					if (rowView.getTag() == null) {
						data = new RecordsSaveInternalData();
					} else {
						data = (RecordsSaveInternalData) rowView.getTag();
					}
					data.mRecordSaveInternalTitle = String.copyValueOf(((String) map.get("title")).toCharArray());
					data.mRecordSaveInternalIsChecked = ((Boolean) map.get("ischecker"));
					data.mRecordSaveInternalID = ((Integer) map.get("id"));
					rowView.setTag(data);
				}

				return rowView;
			}
		};

		mRecordsSaveInternalList.setAdapter(mRecordsSaveInternalListAdapter);

		// 列表项点击事件
		mRecordsSaveInternalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag comes from getView, so the ID saved is the one of the row the user
				// tapped; the screen closes without setting any result.
				if(view.getTag() != null) {
					RecordsSaveInternalData data = (RecordsSaveInternalData) view.getTag();
					Parameter.getInstance().setRecordSaveInternalID(data.mRecordSaveInternalID);
					Parameter.getInstance().save(DiskUtil.getParameterFilePath());
					RecordsSaveInternalActivity.this.finish();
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		} 
	}
}
