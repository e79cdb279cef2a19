/*
 * Shows score records from the local score table in a list, kept oldest first. loadFreshData fills
 * the list from the database. An empty list gets the newest page; later calls put an older page in
 * front or add all newer rows at the end, keyed on the (date, id) of the edge row. getView parses
 * each row's content as JSON for sender, title, subject and value, and shows the date cut down to
 * the day.
 */
package com.zenmetor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreAdapter extends BaseAdapter{
	
	/**
	 * Rows are maps holding the id, date, name and content strings, where content is a JSON
	 * object.
	 */
	ArrayList<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();		//数据
	LayoutInflater inflater = null;
	Context context = null;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	/**
	 * dparse reads the stored date including seconds; df writes back only the year, month and day.
	 */
	SimpleDateFormat dparse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * 构造
	 * @param c		上下文
	 */
	public ScoreAdapter(Context c){
		context = c;
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 历史数据还是拉取最新数据
	 * @param historyData
	 */
	public void loadFreshData(boolean historyData){
		// A new helper and database are opened on each call and both are closed at the end.
		DatabaseHelper dbHelper = new DatabaseHelper(context, "newdatabase.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql;
		String[] args = null;
		// Uses the same keyset paging as the interactive list: date orders the rows and id breaks
		// ties within one date.
		if(datas != null && !datas.isEmpty()){
			if(historyData){
				Map<String,Object> r = datas.get(0);
				// Paging back takes the 5 rows just older than the oldest shown, by date then id;
				// inserting each at index 0 keeps the list oldest first.
				sql = "SELECT * FROM score WHERE date < ? OR (date = ? AND id < ?) ORDER BY date DESC, id DESC LIMIT " + String.valueOf(Config.ScoreItemInPage);
				args = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
			}else{
				Map<String,Object> r = datas.get(datas.size() - 1);
				sql = "SELECT * FROM score WHERE date > ? OR (date = ? AND id > ?) ORDER BY date, id";
				args = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
			}
		}else{
			datas = new ArrayList<Map<String,Object>>();
			// Unlike the interactive list, an outer LIMIT caps the initial load at one page.
			sql = "SELECT * FROM score WHERE date IN(SELECT date FROM score ORDER BY date DESC LIMIT " + String.valueOf(Config.ScoreItemInPage) + ") ORDER BY date, id LIMIT " + String.valueOf(Config.ScoreItemInPage);
		}
		
		// args is null for the initial query, which has no placeholders.
		Cursor cursor = db.rawQuery(sql, args);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			// Columns are read by position from SELECT *, in the table order id, name, date,
			// content.
			String messageID = cursor.getString(0);
			String name = cursor.getString(1);
			String date = cursor.getString(2);
			String content = cursor.getString(3);
			Map<String,Object> record = new HashMap<String, Object>();
			record.put("id",messageID);
			record.put("date",date);
			record.put("content", content);
			record.put("name", name);
			
			if(historyData){
				// Older rows arrive newest first, so inserting each one at index 0 leaves the list
				// ascending.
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
	
	/**
	 * 设置数据列表
	 * @param l	数据列表
	 */
	public void setScoreList(ArrayList<Map<String,Object>> l){
		// Refills the existing list in place with the given maps, so l must be non-null.
		datas.clear();
		for(Map<String,Object> record: l){
			datas.add(record);
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return datas != null ? datas.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list; otherwise position must be within range.
		return (datas != null && !datas.isEmpty())? datas.get(position):null;
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Views are inflated and looked up only for a new row; a recycled convertView brings its
		// holder back through the tag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.score_item, parent, false);
			holder = new ViewHolder();
			holder.typeView = (TextView)convertView.findViewById(R.id.score_type);
			holder.subjectView = (TextView)convertView.findViewById(R.id.score_class);
			holder.dateView = (TextView)convertView.findViewById(R.id.score_issue_date);
			holder.senderView = (TextView)convertView.findViewById(R.id.score_issue_sender);
			holder.valueView = (TextView)convertView.findViewById(R.id.score_value);
            holder.nameView = (TextView)convertView.findViewById(R.id.score_item_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		Map<String,Object> item = datas.get(position);
		// If the JSON or the date fails to parse, the rest of this block is skipped and those
		// fields keep whatever a recycled view last showed. A JSON failure leaves even the name
		// unset.
		try {
			JSONObject contentObj = new JSONObject((String)item.get("content"));

            holder.nameView.setText((String)item.get("name"));
			Date d = dparse.parse((String)item.get("date"));
			holder.dateView.setText(df.format(d));
            // sender is cast from get, so it must be a JSON string; the other fields go through
            // getString.
            holder.senderView.setText((String) contentObj.get("sender"));
			holder.typeView.setText(contentObj.getString("title"));
			holder.subjectView.setText(contentObj.getString("subject"));
			// Appends the localized unit string to the value.
			holder.valueView.setText(contentObj.getString("value") + context.getString(R.string.score_unit));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
	
	class ViewHolder {
		public TextView dateView;
		public TextView typeView;
		public TextView subjectView;
		public TextView senderView;
		public TextView valueView;
        public TextView nameView;
	}
}
