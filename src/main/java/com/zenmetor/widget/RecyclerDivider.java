package com.zenmetor.widget;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Thin divider between the rows of a RecyclerView, drawn with the theme's list divider.
 */
public class RecyclerDivider extends DividerItemDecoration {

	public RecyclerDivider(Context context, int orientation) {
		super(context, orientation);
	}
}
