/*
 * A LinearLayout that inflates the student personal-info layout into itself and exposes its five
 * text views, for name, school, school sub-line, grade and class, as public fields for callers to
 * fill.
 */
package com.zenmetor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetor.guardian.R;

public class StudentInfoSubItem extends LinearLayout {
	public TextView mStudentInfoName;

	public TextView mStudentInfoSchool;

	public TextView mStudentInfoSchoolSub;

	public TextView mStudentInfoGrade;

	public TextView mStudentInfoClass;

	public StudentInfoSubItem(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views to this layout and returns this
		// layout, so the lookups below search its own children.
		View v = layoutInflater.inflate(R.layout.subitem_personal_info_student,
				this);

		mStudentInfoName = (TextView) v
				.findViewById(R.id.text_personal_info_student_name);

		mStudentInfoSchool = (TextView) v
				.findViewById(R.id.text_personal_info_school_name);

		mStudentInfoSchoolSub = (TextView) v
				.findViewById(R.id.text_personal_info_school_sub);

		mStudentInfoGrade = (TextView) v
				.findViewById(R.id.text_personal_info_grade);

		mStudentInfoClass = (TextView) v
				.findViewById(R.id.text_personal_info_class);
	}
}
