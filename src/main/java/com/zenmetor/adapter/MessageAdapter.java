/*
 * Lists conversations in a RecyclerView, with each row filled by a MessageItem wrapper, and passes
 * row clicks to the listener given at construction. Rows can be replaced wholesale, appended, or
 * added and updated by recvPhoneNumber. setMessageItemsList saves the list it replaces as
 * originDatas so that searchWithText can filter messageName against it. searchWithText only
 * returns the matches; showing them takes a call to setMessageItemsList.
 */
package com.zenmetor.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmetor.guardian.R;
import com.zenmetor.widget.MessageItem;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	public interface OnContactClickListener{
		void contactClick(MessageItemData item);
		void telClick(String phoneNumber);
	}
	
	private List<MessageItemData> datas = null;
	/**
	 * Set once, to the list being replaced by the first setMessageItemsList call that finds datas
	 * non-empty; later calls leave it as is.
	 */
	private List<MessageItemData> originDatas = null;
	private int expandedPosition = -1;
	private MessageItemsViewHolder expandedItemView = null;
	private OnContactClickListener mListener = null;
	
	public MessageAdapter(final OnContactClickListener listener){
		this.datas = new ArrayList<MessageItemData>();
		mListener = listener;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false);
		RecyclerView.ViewHolder holer = new MessageItemsViewHolder(v);
		return holer;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final MessageItemsViewHolder itemViewHolder = (MessageItemsViewHolder)holder;
		MessageItemData itemData = datas.get(position);
		
		itemViewHolder.item.setMessageItemData(itemData);

		holder.itemView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i("Clilk item", itemViewHolder.toString());
				if(mListener != null){
					// Reads the row by the position captured at bind time, from whichever list
					// datas refers to at click time.
					mListener.contactClick(datas.get(position));
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}
	
	public MessageItemData getItem(int index){
		return datas.get(index);
	}
	
	public void setMessageItemsList(List<MessageItemData> l)
	{
		// Keeps l itself rather than copying it.
		if(originDatas == null && datas.size() > 0){
			originDatas = datas;
		}
		
		datas = l;
		notifyDataSetChanged();
	}
	
	public void addContact(MessageItemData d){
		datas.add(d);
		notifyDataSetChanged();
	}
	
	/**
	 * Matches on recvPhoneNumber with equals, so every existing entry needs a non-null
	 * recvPhoneNumber; returns true only when d was added.
	 */
	public boolean addContactIfNotExsit(MessageItemData d){
		boolean isExsit = false;
		for(MessageItemData contact : datas)
		{
			if(contact.recvPhoneNumber.equals(d.recvPhoneNumber)){
				isExsit = true;
				break;
			}
		}
		if(!isExsit)
		{
			datas.add(d);
			notifyDataSetChanged();
			return true;
		}
		return false;
	}
	
	public boolean modifyIfExsit(MessageItemData data){
		boolean isExsit = false;
		int index = -1;
		for(MessageItemData contact : datas){
			if(contact.recvPhoneNumber.equals(data.recvPhoneNumber))
			{
				isExsit = true;
				// MessageItemData does not override equals, so indexOf finds this same object.
				index = datas.indexOf(contact);
				break;
			}
		}
		
		if(isExsit && -1 != index){
			datas.set(index, data);
			notifyDataSetChanged();
			return true;
		}else{
			return false;
		}
	}
	
	public void changeNoReadCountByContact(int noReadCount,String contact){
		for(MessageItemData contactData : datas)
		{
			if(contactData.recvPhoneNumber.equals(contact))
			{
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public List<MessageItemData> searchWithText(String searchText){
		if(originDatas != null)
		{
			// Points datas back at the saved list without a notify, so the display changes only
			// when a result is set.
			datas = originDatas;
		}
		
		List<MessageItemData> origin = datas;
		// Empty text returns the whole list itself, not a copy; searchText must be non-null.
		if(searchText.length() == 0){
			return origin;
		}
		
		List<MessageItemData> sResult = new ArrayList<>();
		
		for(MessageItemData itemData : origin)
		{
			// A case-sensitive substring match on messageName: "an" matches "plan" but not "PLAN".
			int index = itemData.messageName.indexOf(searchText);
			if(-1 != index) {
				sResult.add(itemData);
			}
		}
		
		return sResult;
	}
	
	public class MessageItemsViewHolder extends RecyclerView.ViewHolder{
		public MessageItem item = null;
		
		public MessageItemsViewHolder(View itemView) {
			super(itemView);
			item = new MessageItem(itemView);
		}
	}
}
