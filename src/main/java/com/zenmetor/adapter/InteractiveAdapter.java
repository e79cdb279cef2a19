/*
 * Shows interactive messages from the local newinteractive table in a list, kept oldest first. On
 * an empty list, loadFreshData reads the rows of the newest dates. On later calls it either puts
 * an older page before the first row or adds every newer row after the last, using the (date, id)
 * of that edge row as the cursor. getView binds each row's map into a recycled holder and passes
 * the row's data to the click listener given at construction.
 */
package com.zenmetor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InteractiveAdapter extends BaseAdapter{
	
	/**
	 * Each row is a map with string values under id, date, sender, name, receiver, content and
	 * title; loadFreshData keeps it ascending by date, then id.
	 */
	ArrayList<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();		//数据
	LayoutInflater inflater = null;
	Context context = null;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	/**
	 * May be null, in which case row clicks do nothing.
	 */
	OnInformationItemClickListener mListener = null;

	public interface OnInformationItemClickListener {
		void OnInformationItemClick(InformationHisItemData tmpInfoHisItemData);
    }
	/**
	 * 构造
	 * @param c		上下文
	 */
	public InteractiveAdapter(Context c, OnInformationItemClickListener listener){
		// The inflater comes from this context and is used for every row getView creates.
		mListener = listener;
		context = c;
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 历史数据还是拉取最新数据
	 * @param historyData
	 */
	public void loadFreshData(boolean historyData){
		// A new helper and database are opened on each call and both are closed at the end, so
		// nothing stays open between loads.
		DatabaseHelper dbHelper = new DatabaseHelper(context, "newdatabase.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql;
		String[] args = null;
		// The first and last rows act as keyset cursors: date is compared first and id breaks
		// ties, so rows sharing a date are neither skipped nor repeated across pages.
		if(datas != null && !datas.isEmpty()){
			if(historyData){
				Map<String,Object> r = datas.get(0);
				// Paging back takes the 5 rows just older than the oldest shown, by date then id,
				// newest first, so inserting each at index 0 keeps the list oldest first.
				sql = "SELECT * FROM newinteractive WHERE date < ? OR (date = ? AND id < ?) ORDER BY date DESC, id DESC LIMIT " + String.valueOf(Config.InteractiveItemInPage);
				args = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
			}else{
				Map<String,Object> r = datas.get(datas.size() - 1);
				// A fresh pull has no LIMIT and takes every row after the last shown, oldest first.
				sql = "SELECT * FROM newinteractive WHERE date > ? OR (date = ? AND id > ?) ORDER BY date, id";
				args = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
			}
		}else{
			datas = new ArrayList<Map<String,Object>>();
			// For the initial load, the subquery lists the dates of the newest page-size rows, and
			// every row having one of those dates is read in ascending order. There is no outer
			// LIMIT, so rows sharing a boundary date can make this longer than a page. For
			// example, with page size 3 and dates d1<d2<d3<d4 of one row each, the list becomes
			// d2, d3, d4.
			sql = "SELECT * FROM newinteractive WHERE date IN(SELECT date FROM newinteractive ORDER BY date DESC LIMIT " + String.valueOf(Config.InteractiveItemInPage) + ") ORDER BY date, id";
		}
		
		// args stays null for the initial query, which has no placeholders.
		Cursor cursor = db.rawQuery(sql, args);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			// Columns are read by position from SELECT *, so this depends on the table's column
			// order: id, sender, name, receiver, date, content, title.
			String messageID = cursor.getString(0);
			String sender=cursor.getString(1);
			String name= cursor.getString(2);
			String receiver = cursor.getString(3);
			String date = cursor.getString(4);
			String content = cursor.getString(5);
			String title = cursor.getString(6);

			Map<String,Object> record = new HashMap<String,Object>();
			record.put("id",messageID);
			record.put("date",date);
			record.put("sender",sender);
			record.put("name",name);
			record.put("receiver",receiver);
			record.put("content",content);
			record.put("title",title);
			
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
	
	/**
	 * 设置数据列表
	 * @param l	数据列表
	 */
	public void setInfomationList(ArrayList<Map<String,Object>> l){
		// Refills the existing list in place with the given maps, so l must be non-null.
		datas.clear();
		for(Map<String,Object> record: l){
			datas.add(record);
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return	datas != null ? datas.size():0;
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
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.interactive_message_item, parent, false);
			
			holder.nameName = (TextView)convertView.findViewById(R.id.avatar_name_name);
			holder.senderName = (TextView)convertView.findViewById(R.id.avatar_sender_name);
			holder.messageDatetime = (TextView)convertView.findViewById(R.id.infomation_time);
			holder.messageContent = (TextView)convertView.findViewById(R.id.infomation_content);
			holder.messageTitle = (TextView)convertView.findViewById(R.id.infomation_content_title);
			holder.mInfoContentArea = (LinearLayout)convertView.findViewById(R.id.infomation_content_area);
			
			holder.mInfoHisItemData = new InformationHisItemData();
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// a recycled row starts from empty data, not the last row's
		holder.mInfoHisItemData = new InformationHisItemData();
		
		Map<String,Object> item = datas.get(position);
		holder.messageDatetime.setText((String)item.get("date"));
		// date and content are read without a null check, so every row needs both.
		holder.mInfoHisItemData.msgCreateDate = 
				String.copyValueOf(((String)item.get("date")).toCharArray());
		
		holder.messageContent.setText((String)item.get("content"));
		holder.mInfoHisItemData.msgContent = 
				String.copyValueOf(((String)item.get("content")).toCharArray());
		
		holder.messageTitle.setText((String)item.get("title"));
		// Title and sender are copied only when present; a missing one stays empty.
		if(item.get("title") != null)
		{
			holder.mInfoHisItemData.msgTitle = 
					String.copyValueOf(((String)item.get("title")).toCharArray());
		}
		
		// The visible name comes from the name key, but the click data takes its name from sender.
		holder.nameName.setText((String)item.get("name"));;
		holder.senderName.setText((String)item.get("sender"));
		if(item.get("sender") != null) {
			holder.mInfoHisItemData.msgName = 
					String.copyValueOf(((String)item.get("sender")).toCharArray());
		}

		// The listener holds its own object built at bind time, because the holder's object is
		// replaced the next time this view is bound.
		final InformationHisItemData tmpInfoHisItemData = new InformationHisItemData(holder.mInfoHisItemData);
		holder.mInfoContentArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mListener != null) {
					mListener.OnInformationItemClick(tmpInfoHisItemData);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * getView sets only some of these fields; the rest stay null.
	 */
	class ViewHolder {
        public TextView messageContent;
        public TextView nameName;
        public TextView messageDatetime;
        public TextView messageTitle;
        public LinearLayout mInfoContentArea;
        public TextView selfName;
        public ImageView selfAvatarImage;
        public LinearLayout avatarSender;
        public ImageView senderAvatarImage;
        public TextView senderName;
        public LinearLayout avatarSelf;
        public LinearLayout messageContainer;
        public InformationHisItemData mInfoHisItemData = null;
    }
}
