/*
 * A fragment that shows scores in a pull-to-refresh list backed by ScoreAdapter, kept scrolled to
 * the newest entry at the bottom. The adapter is built in onActivityCreated, so loadFreshData does
 * nothing if it is called before then.
 */
package com.zenmetor.guardian;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zenmetor.adapter.ScoreAdapter;
import com.zenmetor.widget.PullToRefreshListView;

public class ScorePage extends Fragment {
	public int index;
	
	ScoreAdapter adapter = null;
	PullToRefreshListView listView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.score_page, container, false);
		listView = (PullToRefreshListView) v.findViewById(R.id.score_list);
		return v;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ScoreAdapter(getActivity());
		listView.setAdapter(adapter);
		// Loads once with false here, and again through loadFreshData below, which also scrolls to
		// the last row.
		adapter.loadFreshData(false);
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-down reloads with true, and the refresh indicator is cleared as soon as
				// that call returns.
				adapter.loadFreshData(true);
				listView.onRefreshComplete();
			}
		});
		
		final Drawable d = this.getResources().getDrawable(android.R.drawable.title_bar);
		listView.setSelector(d);
		
		loadFreshData();
	}
	
	public void loadFreshData() {
		if (adapter != null) {
			adapter.loadFreshData(false);
			// Moves to the last index (count minus one) so the newest score is in view.
			listView.smoothScrollToPosition(adapter.getCount() - 1);
			listView.setSelection(adapter.getCount() - 1);
		}
	}
}
