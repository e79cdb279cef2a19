/*
 * Fragment form of the homework list built on PullToRefreshListView, with the same adapter loading
 * and transcript scrolling as HomeworkActivity but no empty-state layout. Pulling reloads through
 * the adapter and then ends the refresh indicator, and row taps are received but ignored.
 */
package com.zenmetor.guardian;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmetor.adapter.HomeworkAdapter;
import com.zenmetor.adapter.HomeworkHisItemData;
import com.zenmetor.widget.PullToRefreshListView;

public class HomeworkPage extends Fragment implements HomeworkAdapter.OnHomeworkInfoItemListener {

	HomeworkAdapter adapter = null;
	PullToRefreshListView listView = null;

    public int index;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		adapter = new HomeworkAdapter(getActivity(), this);

		
		View v = inflater.inflate(R.layout.homework_page, container, false);
		listView = (PullToRefreshListView)v.findViewById(R.id.homework_list);
		listView.setAdapter(adapter);
		adapter.loadFreshData(false);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	          @Override
	          public void onRefresh() {
	          	HomeworkPage.this.adapter.loadFreshData(true);
	          	// The indicator is ended as soon as the reload call returns.
	          	listView.onRefreshComplete();
	          }
	        });
		
		Drawable d = getResources().getDrawable(android.R.drawable.title_bar);
		listView.setSelector(d);
		
		return v;
	}
	
	/**
	 * Does nothing until onCreateView has created the adapter. It then scrolls to the last index:
	 * with 5 rows it targets position 4, and with no rows it passes -1.
	 */
	public void loadFreshData(){
		if(adapter!=null){
			adapter.loadFreshData(false);
			listView.smoothScrollToPosition(adapter.getCount() - 1);
			listView.setSelection(adapter.getCount() - 1);
		}
	}
	
	@Override
	public void OnHomeworkInfoItemClick(HomeworkHisItemData d) {
		
	}

}
