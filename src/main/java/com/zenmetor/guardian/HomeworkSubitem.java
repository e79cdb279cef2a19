/*
 * Inflates the homework_subitem layout into this LinearLayout and keeps its content TextView, so
 * setContent fills one homework row.
 */
package com.zenmetor.guardian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HomeworkSubitem extends LinearLayout {
	public TextView mHomeworkSubContent;
	public HomeworkSubitem(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root, inflate attaches the layout as a child and returns this view.
		View v = inflater.inflate(R.layout.homework_subitem, this);
		mHomeworkSubContent = (TextView) v.findViewById(R.id.content);
	}
	public void setContent(String s){
		mHomeworkSubContent.setText(s);
	}
}
