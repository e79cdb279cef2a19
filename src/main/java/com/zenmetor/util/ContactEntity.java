/*
 * Carries one chat contact's display data, set once through the constructor and read back through
 * getters. Since there are no setters, the values stay as constructed, and Serializable lets a
 * whole instance be written out.
 */
package com.zenmetor.util;

import java.io.Serializable;

public class ContactEntity implements Serializable {
	
	private String mUserName;
	private String mServiceName;
	private int mNoReadCount;
	/**
	 * Neither this field nor mStudentID is assigned anywhere in the class, so getStudentName
	 * returns null for every instance.
	 */
	private String mStudentName;
	private String mTeacherName;
	private String mGradeClassName;
	private String mSchoolName;
	private String mLastestContent;
	private String mLastestTime;
	private int mContactHeadResID;
	private String mStudentID;
	
	/**
	 * Seven of the nine parameters are Strings, so arguments passed in the wrong order still
	 * compile. Note that latestContent comes before latestTime and the head resource id is last.
	 */
	public ContactEntity(String userName, String serviceName, int noReadCount, String teacherName, String gradeClassName, String schoolName, String latestContent, String latestTime, int contactHeadID ) {
		
		mUserName = userName;
		mServiceName = serviceName;
		mNoReadCount = noReadCount;
		mTeacherName = teacherName;
		mGradeClassName = gradeClassName;
		mSchoolName = schoolName;
		mLastestContent = latestContent;
		mLastestTime = latestTime;
		mContactHeadResID = contactHeadID;
	}
	
	public String getUserName()
	{
		return mUserName;
	}
	
	public String getServiceName()
	{
		return mServiceName;
	}
	
	public int getNoReadCount()
	{
		return mNoReadCount;
	}
	
	public String getStudentName()
	{
		return mStudentName;
	}
	
	public String getTeacherName()
	{
		return mTeacherName;
	}
	
	public String getGradeClassName()
	{
		return mGradeClassName;
	}
	
	public String getSchoolName()
	{
		return mSchoolName;
	}
	
	public String getLastestContent()
	{
		return mLastestContent;
	}
	
	public String getLastestTime()
	{
		return mLastestTime;
	}
	
	public int getContactHeadResID()
	{
		return mContactHeadResID;
	}
}
