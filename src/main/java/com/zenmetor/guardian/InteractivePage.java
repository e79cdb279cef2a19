/*
 * Fragment form of the information list, using an InteractiveAdapter over a PullToRefreshListView.
 * The list loads once when the view is created and reloads with the refresh flag on a pull. Item
 * taps are received but do nothing.
 */
package com.zenmetor.guardian;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmetor.adapter.InformationHisItemData;
import com.zenmetor.adapter.InteractiveAdapter;
import com.zenmetor.widget.PullToRefreshListView;

public class InteractivePage extends Fragment implements InteractiveAdapter.OnInformationItemClickListener {

	public int index;
	InteractiveAdapter adapter = null;
	PullToRefreshListView listView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adapter = new InteractiveAdapter(getActivity(), this);

		View v = inflater.inflate(R.layout.interactive_page, container, false);

		listView = (PullToRefreshListView) v.findViewById(R.id.interactive_message_list);
		listView.setAdapter(adapter);
		adapter.loadFreshData(false);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				adapter.loadFreshData(true);
				// The pull indicator ends right after the reload call returns.
				listView
				.onRefreshComplete();
			}

		});
		// 先给个默认颜色不闪就是了
		Drawable drawable = getResources().getDrawable(android.R.drawable.title_bar);
		listView.setSelector(drawable);
		return v;
	}

	public void loadFreshData(){
		// Until onCreateView has run, adapter is null and this does nothing. After reloading, it
		// moves to the last row index, which is the count minus one.
		if(adapter != null){
			adapter.loadFreshData(false);
			listView.smoothScrollToPosition(
					adapter.getCount()-1);
			listView.setSelection(adapter.getCount()-1);
		}
	}

	@Override
	public void OnInformationItemClick(InformationHisItemData d) {

	}

}
