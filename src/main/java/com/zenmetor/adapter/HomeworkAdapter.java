/*
 * Pages homework records from the local SQLite table newhomework into an ordered list of maps and
 * shows each one as a ListView row. loadFreshData fetches either older rows to place ahead of the
 * list or newer rows to place after it, keyed on the first or last row's date and id, so the list
 * stays in ascending (date, id) order. getView parses each row's JSON content into the views and
 * into a HomeworkHisItemData snapshot that a row click hands to the listener. Row images come from
 * an in-memory map or the database; otherwise they are downloaded once on a background thread,
 * which posts to mHandler to redraw.
 */
package com.zenmetor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.guardian.HomeworkSubitem;
import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;
import com.zenmetor.util.HttpUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkAdapter extends BaseAdapter{
	ArrayList<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();
	Context context;
	/**
	 * Runs on the looper of the thread that built the adapter; message 0, sent after an image
	 * download, redraws the list on that thread instead of on the download thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	};
	ArrayList<HomeworkHisItemData> homeworkInfoDatas=new ArrayList<HomeworkHisItemData>();
	OnHomeworkInfoItemListener mListener;
	DBServiceImpl mDBImpl=new DBServiceImpl();
	LayoutInflater inflater =null;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
	SimpleDateFormat dw = new SimpleDateFormat("E",Locale.CHINA);
	SimpleDateFormat dparse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
	/**
	 * Homework id to local image path. An empty string marks a download already started, so
	 * rebinding the same row does not start a second one. Downloads write it from their threads.
	 */
	Map<String,String> mHomeworkImageMap=Collections.synchronizedMap(new HashMap<String,String>());
	public HomeworkAdapter(Context context, OnHomeworkInfoItemListener homeworkInfoItemListener){
		mListener = homeworkInfoItemListener;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Replaces all rows with the given records and shares the map objects.
	 */
	public void setAttendanceList(ArrayList<Map<String,Object>> l){
		datas.clear();
		for(Map<String,Object> record : l){
			datas.add(record);
		}
		notifyDataSetChanged();
	}
	/**
	 * 数据更新在这里。
	 * @param historyData
	 */
	public void loadFreshData(boolean historyData){
		// Each call opens its own helper and database and closes both at the end, so nothing stays
		// open between pages.
		DatabaseHelper dbHelper = new DatabaseHelper(context,"newdatabase.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "";
		String[] args = null;
		if(datas != null && !datas.isEmpty()){
			// Keyset paging: older rows lie before the first row by date, then by id within the
			// same date, and are fetched newest first and capped at one page. Dates compare as
			// text in SQL; getView parses them with the zero-padded yyyy-MM-dd HH:mm:ss pattern,
			// in which text order matches time order.
			if(historyData){
				Map<String,Object> r = datas.get(0);
				sql = "SELECT * FROM newhomework WHERE date < ? OR (date = ? AND id < ?) ORDER BY date DESC, id DESC LIMIT " + String.valueOf(Config.HomeworkItemCountInPage);
				args = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
			}else{
				// Newer rows follow the last row in the same (date, id) order, ascending and with
				// no page limit, so one call fetches every newer record.
				Map<String,Object> r = datas.get(datas.size()-1);
				sql = "SELECT * FROM newhomework WHERE date > ? OR (date = ? AND id > ?) ORDER BY date, id";
				args = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
			}
		}else{
			datas = new ArrayList<Map<String, Object>>();
			// First load: the 5 latest rows in date order, with no date bound and no arguments.
			sql = "SELECT * FROM newhomework WHERE date IN(SELECT date FROM newhomework ORDER BY date DESC LIMIT "+String.valueOf(Config.HomeworkItemCountInPage) + ") ORDER BY date, id LIMIT " + String.valueOf(Config.HomeworkItemCountInPage);

		}
		// When the query matches nothing, moveToFirst leaves the cursor after the end and the loop
		// below adds no row.
		Cursor cursor = db.rawQuery(sql, args);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			// Columns are read by position from SELECT *, so these indexes depend on the table's
			// column order; column 4 is not read.
			String id = cursor.getString(0);
			String date = cursor.getString(1);
			String name = cursor.getString(2); // student name
			String content = cursor.getString(3); //content
			int homeworkid = cursor.getInt(5);
			int ishomework = cursor.getInt(6);

			Map<String,Object> record = new HashMap<String,Object>();
			record.put("id", id);
			record.put("date", date);
			record.put("name", name);
			record.put("content", content);
			record.put("homework_id",homeworkid);
			record.put("is_homework",ishomework );
			// Older rows arrive newest first and each one goes to index 0, so they end up
			// ascending: with the head at (D, 7), rows (D, 6) then (D, 5) leave the list starting
			// (D, 5), (D, 6), (D, 7).
			if(historyData){
				datas.add(0, record);
			}else{
				datas.add(record);
			}

			cursor.moveToNext();
		}
		cursor.close();
		notifyDataSetChanged();
		db.close();
		dbHelper.close();
	}
	@Override
	public int getCount() {
		return datas != null ? datas.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		return datas != null && !datas.isEmpty() ? datas.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.homework_item, parent,false);
			holder.mHomeworkInfoArea = (LinearLayout) v.findViewById(R.id.area_homework_information);
			holder.mHomeworkTextViewClass = (TextView) v.findViewById(R.id.homework_class);
			holder.mHomeworkTextViewDate = (TextView) v.findViewById(R.id.homework_date);
			holder.mStudentName = (TextView) v.findViewById(R.id.student_name_homework);
			holder.mSenderName = (TextView) v.findViewById(R.id.homework_sender_name);
			holder.mHomeworkContent = (TextView) v.findViewById(R.id.homework_content);
			holder.mHomeworkContentImage = (ImageView) v.findViewById(R.id.image_homework_content);
			holder.mHomeworkIsFeedback = (Button) v.findViewById(R.id.text_homework_feedback);
			holder.mHomeworkInfoData = new HomeworkHisItemData();
			v.setTag(holder);
		}else{
			holder=(ViewHolder) v.getTag();
		}
		// a recycled row starts from empty data, not the last row's
		holder.mHomeworkInfoData = new HomeworkHisItemData();
		Map<String,Object> item = datas.get(position);

		String content = (String)item.get("content");
		int isHomework=(Integer)item.get("is_homework");

		// Only an is_homework value of 2 shows the feedback-given label; every other value shows
		// the not-given label.
		String ishomeworkFeedback=isHomework==2?"已反馈":"未反馈";
		holder.mHomeworkIsFeedback.setText(ishomeworkFeedback);
		// Any exception below is logged and ends binding at that point, so views not yet set keep
		// the text they had before and a recycled row keeps its earlier click listener.
		try {

            JSONObject homework=new JSONObject(content);

			holder.mSenderName.setText((String)homework.get("sender"));
			holder.mHomeworkInfoData.msgSender=(String)homework.get("sender");
			JSONArray details = homework.getJSONArray("detail");

			final ImageView homeworkImage = holder.mHomeworkContentImage;
			final int homeworkID = (Integer)item.get("homework_id");
			String homeworkImagePath = null;
			// The map is checked before the database, so a finished or pending download is not
			// looked up again.
			if(mHomeworkImageMap.containsKey(String.valueOf(homeworkID))){
				homeworkImagePath = mHomeworkImageMap.get(String.valueOf(homeworkID));
			}
			// An empty cached path means a download is pending: the row keeps the placeholder and
			// neither the database nor a second download is asked.
			if(homeworkImagePath == null){
				homeworkImagePath = mDBImpl.getHomeworkImageByHomeworkID(context, String.valueOf(homeworkID));
			}
			holder.mHomeworkInfoData.msgFeedbackID=String.valueOf(homeworkID);
			// A null or empty path shows the placeholder; a non-empty path is kept in the row
			// snapshot so the click listener receives it.
			if(homeworkImagePath == null || homeworkImagePath.length() == 0)
				homeworkImage.setImageResource(R.drawable.hw_image);
			else if(homeworkImagePath.length() > 0)
				holder.mHomeworkInfoData.msgImagePath= homeworkImagePath;
			// Shows the stored file when a path was found; if neither the map nor the database had
			// one, the branch below marks the id as pending and downloads the image.
			if(homeworkImagePath != null && homeworkImagePath.length() > 0 && holder.mHomeworkInfoData.msgImagePath.length()>0){
				Uri newUri = Uri.fromFile(new File(holder.mHomeworkInfoData.msgImagePath));
				homeworkImage.setImageURI(newUri);
			}else if(homeworkImagePath == null && holder.mHomeworkInfoData.msgImagePath.length()==0){
				// mark as pending so the image is downloaded only once
				mHomeworkImageMap.put(String.valueOf(homeworkID), "");
				// The download runs off the calling thread. On success the path goes into the map
				// and the database, and message 0 asks mHandler to redraw; the rebinding then
				// finds the path in the map.
				new Thread(new Runnable() {

					@Override
					public void run() {
						HttpUtil.getInstance().getHomeworkImage(context, homeworkID, new HttpUtil.IImageDownloadListener() {

							@Override
							public void onSuccess(Object data, String imageSavePath) {
								mHomeworkImageMap.put(String.valueOf(homeworkID), imageSavePath);
								mDBImpl.saveHomeworkImageByHomeworkID(context, String.valueOf(homeworkID), imageSavePath);
								Message newMsg = new Message();
								newMsg.what = 0;
								mHandler.sendMessage(newMsg);
							}
							// On failure the empty marker stays, so this adapter starts no further
							// download for that id and the row keeps the placeholder.
							@Override
							public void onFailed(Object data) {
							}
						});
					}
				}).start();
			}

            String subject = homework.getString("subject");
            holder.mHomeworkTextViewClass.setText(subject);
			holder.mHomeworkInfoData.msgType=String.copyValueOf(subject.toCharArray());
            // The stored date must match dparse and is shown and snapshotted as a day only, in the
            // df pattern; a mismatch throws ParseException, which skips the rest of the binding.
            Date d = dparse.parse((String) item.get("date"));

            holder.mHomeworkTextViewDate.setText(df.format(d));
			holder.mHomeworkInfoData.msgCreateDate=String.copyValueOf(df.format(d).toCharArray());
			holder.mStudentName.setText((String)item.get("name"));
			holder.mHomeworkInfoData.msgName=String.copyValueOf(((String)item.get("name")).toCharArray());
			// Joins every detail string with no separator, so ["a", "b"] shows as "ab"; an empty
			// detail array leaves the content view and the snapshot content untouched.
			if(details.length()>0){
                String homeworkDetail="";
				for(int i=0;i<details.length();i++){
                    homeworkDetail+=details.getString(i);
                    HomeworkSubitem subView = new HomeworkSubitem(context);
                    subView.setContent(homeworkDetail);
				}
                holder.mHomeworkContent.setText(homeworkDetail);
				holder.mHomeworkInfoData.msgContent=String.copyValueOf(homeworkDetail.toCharArray());
			}
			// Copied so that the click handler keeps this row's values even after the holder gets
			// new data when the view is recycled.
			final HomeworkHisItemData tmpData=new HomeworkHisItemData(holder.mHomeworkInfoData);
			holder.mHomeworkInfoArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.OnHomeworkInfoItemClick(tmpData);
					}
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Receives the snapshot of the row whose information area was clicked.
	 */
	public interface OnHomeworkInfoItemListener {
		void OnHomeworkInfoItemClick(HomeworkHisItemData data);
	}
	/**
	 * Caches the views of one inflated homework_item row in its tag, along with the data collected
	 * during the current binding.
	 */
	private class ViewHolder{
        public LinearLayout mHomeworkInfoArea;
        public TextView mHomeworkTextViewClass;
        public TextView mHomeworkTextViewDate;
        public TextView mStudentName;
        public TextView mSenderName;
        public TextView mHomeworkContent;
		public ImageView mHomeworkContentImage;
        public Button mHomeworkIsFeedback;
        public HomeworkHisItemData mHomeworkInfoData;
	}
}
