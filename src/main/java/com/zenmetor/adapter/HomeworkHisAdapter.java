/*
 * Shows a RecyclerView of HomeworkHisItemData, building each row from the
 * list_homework_history_item layout and filling it through a HomeworkHisItem wrapper. A click on
 * the row or on its feedback view passes the row's data to the OnHomeworkClickListener as
 * contentMoreClick or feedbackClick. The list can be swapped whole, appended to, or have one entry
 * replaced by matching creation date.
 */
package com.zenmetor.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmetor.guardian.R;
import com.zenmetor.widget.HomeworkHisItem;

import java.util.ArrayList;
import java.util.List;

public class HomeworkHisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<HomeworkHisItemData> datas = null;
	private List<HomeworkHisItemData> originDatas = null;
	private int expandedPosition = -1;
	private MessageItemsViewHolder expandedItemView = null;
	private OnHomeworkClickListener mListener=null;
	public HomeworkHisAdapter(OnHomeworkClickListener listener){
		datas = new ArrayList<HomeworkHisItemData>();
		mListener=listener;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_homework_history_item, parent, false);
		RecyclerView.ViewHolder holer = new MessageItemsViewHolder(v);
		return holer;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final MessageItemsViewHolder itemViewHolder = (MessageItemsViewHolder) holder;
		final HomeworkHisItemData itemData = datas.get(position);
		itemViewHolder.item.setMessageItemData(itemData);
		itemViewHolder.item.pubHomeworkHisItemFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.feedbackClick(datas.get(position));
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("Clilk item",itemViewHolder.toString());
				if(mListener!=null)
					mListener.contentMoreClick(datas.get(position));
			}
		});
	}
	public interface OnHomeworkClickListener{
		void contentMoreClick(HomeworkHisItemData data);
		void feedbackClick(HomeworkHisItemData data);
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public HomeworkHisItemData getItem(int index){
		return datas.get(index);
	}

	public class MessageItemsViewHolder extends RecyclerView.ViewHolder {
		public HomeworkHisItem item = null;
		public MessageItemsViewHolder(View itemView) {
			super(itemView);
			item = new HomeworkHisItem(itemView);
		}
	}

	/**
	 * Keeps the caller's list itself, so later addContact or modifyIfExsit calls change that list
	 * too; the first time a non-empty list is replaced, the earlier list is kept in originDatas.
	 */
	public void setMessageItemsList(List<HomeworkHisItemData> l){
		if(originDatas == null && datas.size() > 0){
			originDatas = datas;
		}
		datas = l;
		notifyDataSetChanged();
	}


	/**
	 * Appends to the end and redraws the whole list.
	 */
	public void addContact(HomeworkHisItemData d){
		datas.add(d);
		notifyDataSetChanged();
	}


	/**
	 *  如果联系人列表里面存在，则修改该联系人，否则直接返回false；
	 * @param data
	 * @return
	 */
	public boolean modifyIfExsit(HomeworkHisItemData data){
		// Matches on msgCreateDate alone and replaces only the first match: with dates [A, B, B]
		// and data dated B, index 1 is replaced and index 2 is left as it was.
		boolean isExsit = false;
		int index = -1;
		for(HomeworkHisItemData contact : datas){
			if(contact.msgCreateDate.equals(data.msgCreateDate)){
				isExsit = true;
				index = datas.indexOf(contact);
				break;
			}
		}
		if(isExsit && -1 != index){
			datas.set(index,data);
			notifyDataSetChanged();
			return  true;
		}
		return  false;
	}

	public void changeNoReadCountByContact(int noReadCount,String contact){
		for(HomeworkHisItemData data : datas) {
		}
	}
}
