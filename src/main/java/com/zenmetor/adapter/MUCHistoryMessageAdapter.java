/*
 * Shows group chat history in a RecyclerView, choosing a self or a remote row layout for each
 * message. The view type comes from MessageData.getViewType, and onCreateViewHolder and
 * onBindViewHolder both switch on it, so the two must stay in step. Callers append single messages
 * or prepend an older batch, and every change rebinds the whole list.
 */
package com.zenmetor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;

import java.util.ArrayList;
import java.util.List;

public class MUCHistoryMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<MessageData> datas= null;
	
	public MUCHistoryMessageAdapter(){
		datas = new ArrayList<MessageData>();
	}
	
	/**
	 * Each mutator calls notifyDataSetChanged, so all visible rows are rebound rather than
	 * animated.
	 */
	public void clear(){
		datas.clear();
		notifyDataSetChanged();
	}
	
	public void addMessage(MessageData d){
		datas.add(d);
		notifyDataSetChanged();
	}
	
	/**
	 * The batch keeps its own order and goes before all existing rows; for example, [c, d]
	 * followed by prepending [a, b] gives [a, b, c, d].
	 */
	public void addMessagesToHead(List<MessageData> ds){
		datas.addAll(0, ds);
		notifyDataSetChanged();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holer = null;
		// A viewType other than the two Config constants leaves holer null; getItemViewType yields
		// only those two.
		switch(viewType){
		case Config.SelfMessageView:
			View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_muc_mine, parent, false);
			holer = new SelfMessageViewHolder(v1);
			break;
		case Config.RemoteMessageView:
			View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_muc_remote, parent, false);
			holer = new RemoteMessageViewHolder(v2);
			break;
		}
		return holer;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Switches on the item's own view type, which is the type this holder was created for at
		// this position, so the cast matches.
		switch(datas.get(position).getViewType()){
		case Config.SelfMessageView:
			SelfMessageViewHolder svh = (SelfMessageViewHolder)viewHolder;
			svh.messageView.setText(datas.get(position).message);
			svh.dateView.setText(datas.get(position).date);
			svh.name.setText(datas.get(position).name);
			break;
		case Config.RemoteMessageView:
			RemoteMessageViewHolder rvh = (RemoteMessageViewHolder)viewHolder;
			rvh.messageView.setText(datas.get(position).message);
			rvh.dateView.setText(datas.get(position).date);
			rvh.name.setText(datas.get(position).name);
			break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		return datas.get(position).getViewType();
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}
	
	/**
	 * Both holders find the date through the same view id but use different ids for the message
	 * and the name.
	 */
	public class SelfMessageViewHolder extends RecyclerView.ViewHolder{

		public TextView messageView = null;
		public TextView dateView = null;
		public TextView name = null;
		
		public SelfMessageViewHolder(View itemView) {
			super(itemView);
			messageView = (TextView)itemView.findViewById(R.id.message_muc_self);
			dateView = (TextView)itemView.findViewById(R.id.message_muc_date);
			name = (TextView)itemView.findViewById(R.id.message_muc_self_name);
		}
		
	}
	public class RemoteMessageViewHolder extends RecyclerView.ViewHolder{

		public TextView messageView = null;
		public TextView dateView = null;
		public TextView name = null;
		
		public RemoteMessageViewHolder(View itemView) {
			super(itemView);
			messageView = (TextView)itemView.findViewById(R.id.message_muc_remote);
			dateView = (TextView)itemView.findViewById(R.id.message_muc_date);
			name = (TextView)itemView.findViewById(R.id.message_muc_remote_name);
		}
		
	}
}
