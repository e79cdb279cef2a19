/*
 * Feeds a ListView of history messages, where each message is a map whose "name", "time" and
 * "content" entries fill one history_message_item row. setHistoryMessageList replaces all rows and
 * addHistoryMsgData appends one, and both redraw the list.
 */
package com.zenmetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmetor.guardian.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class HistoryMessageListAdapter extends BaseAdapter {
    LayoutInflater inflater =null;
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA);
    ArrayList<Map<String,Object>> datas;
    int currentPosition = 0;
    Context context;
    public HistoryMessageListAdapter(Context context){
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        datas = new ArrayList<Map<String,Object>>();
    }
    /**
     * Copies the caller's map references into the adapter's own list, so later adds or removes on
     * the caller's list do not change what is shown, though edits inside a map do.
     */
    public void setHistoryMessageList(ArrayList<Map<String,Object>> l){
        datas.clear();
        for(Map<String,Object> record : l){
            datas.add(record);
        }
        notifyDataSetChanged();
    }

    /**
     * Does no loading and always reports false.
     */
    public boolean loadFreshData(boolean historyData){
        return  false;
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return datas != null && position >=0 && datas.size() > position ? datas.get(position)  :null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A fresh row is inflated and its TextViews are cached in the view's tag; a recycled row
        // reuses that cached holder instead of searching the view tree again.
        if(view == null){
            view = inflater.inflate(R.layout.history_message_item,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.content = (TextView)view.findViewById(R.id.history_message_content);
            viewHolder.name = (TextView)view.findViewById(R.id.history_message_name);
            viewHolder.time = (TextView)view.findViewById(R.id.history_message_time);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }
        Map<String,Object> values = datas.get(position);
        // Each value is cast to String, so a map holding another type under these keys throws
        // ClassCastException, while a missing key yields null text.
        viewHolder.name.setText((String)values.get("name"));
        viewHolder.time.setText((String)values.get("time"));
        viewHolder.content.setText((String)values.get("content"));

        return view;
    }

    class ViewHolder{
        public TextView name;
        public TextView time;
        public TextView content;
    }

    public void addHistoryMsgData(Map<String,Object> data){
        datas.add(data);
        notifyDataSetChanged();
    }
}
