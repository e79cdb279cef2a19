/*
 * Holds one row of a two-column contact list: a left and a right cell, each showing teacher,
 * grade/class and school names plus an unread count. setItemData binds a pair of ContactData,
 * hiding a cell whose data is null, and keeps both so a click on a cell reports the data bound to
 * it. Clicks reach the listener set by setOnContactClickListener, and a cell without data ignores
 * them.
 */
package com.zenmetor.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetor.adapter.ContactAdapter;
import com.zenmetor.adapter.ContactData;
import com.zenmetor.guardian.R;

public class ContactItem implements View.OnClickListener {

	private LinearLayout leftSubItem = null;
	private LinearLayout rightSubItem = null;
	
	private TextView leftTeacherName = null;
	private TextView leftGradeName = null;
	private TextView leftSchoolName = null;
	private TextView rightTeacherName = null;
	private TextView rightGradeName = null;
	private TextView rightSchoolName = null;
	private TextView leftunreadCount = null;
	private TextView rightunreadCount = null;
	
	private ContactAdapter.OnContactClickListener listener = null;
	private ContactData leftContactData = null;
	private ContactData rightContactData = null;
	
	/**
	 * The two cell containers must exist in v, since click listeners are attached to them without
	 * a null check; the other views are looked up after.
	 */
	public ContactItem(View v) {
		leftSubItem = ((LinearLayout)v.findViewById(R.id.contact_item_left));
		rightSubItem = ((LinearLayout)v.findViewById(R.id.contact_item_right));
		
		leftSubItem.setOnClickListener(this);
		rightSubItem.setOnClickListener(this);
		
		leftTeacherName = (TextView)v.findViewById(R.id.teacher_name_left);
		leftGradeName = (TextView)v.findViewById(R.id.grade_class_name_left);
		leftSchoolName = (TextView)v.findViewById(R.id.school_name_left);
		
		rightTeacherName = (TextView)v.findViewById(R.id.teacher_name_right);
		rightGradeName = (TextView)v.findViewById(R.id.grade_class_name_right);
		rightSchoolName = (TextView)v.findViewById(R.id.school_name_right);
		
		leftunreadCount = (TextView)v.findViewById(R.id.unreadcount_left);
		rightunreadCount = (TextView)v.findViewById(R.id.unreadcount_right);
	}

	/**
	 * Either side may be null, e.g. the last row of an odd-length list gets a left item and a null
	 * right one.
	 */
	public void setItemData(ContactData leftData, ContactData rightData) {
		leftContactData = leftData;
		rightContactData = rightData;
		if (leftData != null) {
			leftSubItem.setVisibility(View.VISIBLE);
			leftTeacherName.setText(leftData.teacherName);
			leftGradeName.setText(leftData.gradeClassName);
			leftSchoolName.setText(leftData.schoolName);
			// The unread views alone are null-checked, so a layout without them still binds. The
			// text is written only for a positive count: noReadCount 3 shows "3" and enables the
			// view, while zero only disables it and leaves its previous text.
			if(leftunreadCount != null) {
				if(leftData.noReadCount > 0) {
					leftunreadCount.setText(String.valueOf(leftData.noReadCount));
					leftunreadCount.setEnabled(true);
				} else {
					leftunreadCount.setEnabled(false);
				}
			}
		} else {
			// INVISIBLE rather than GONE keeps the empty cell's space in the row.
			leftSubItem.setVisibility(View.INVISIBLE);			
		}
		
		if (rightData != null) {
			rightSubItem.setVisibility(View.VISIBLE);
			rightTeacherName.setText(rightData.teacherName);
			rightGradeName.setText(rightData.gradeClassName);
			rightSchoolName.setText(rightData.schoolName);
			if(rightunreadCount != null) {
				if(rightData.noReadCount > 0) {
					rightunreadCount.setText(String.valueOf(rightData.noReadCount));
					rightunreadCount.setEnabled(true);
				} else {
					rightunreadCount.setEnabled(false);
				}
			}
		} else {
			rightSubItem.setVisibility(View.INVISIBLE);			
		}
	}

	public void setOnContactClickListener(ContactAdapter.OnContactClickListener _lisenter) {
		listener = _lisenter;
	}

	/**
	 * Both cells share this listener, so the clicked view is matched against each container to
	 * pick the data to report.
	 */
	@Override
	public void onClick(View view) {
		if (view.equals(leftSubItem)) {
			if (listener != null && leftContactData != null) {
				listener.contactClick(leftContactData);
			}
		} else if (view.equals(rightSubItem)) {
			if (listener != null && rightContactData != null) {
				listener.contactClick(rightContactData);
			}
		}
	}
}
