/*
 * Plain holder for a titled, checkable entry, whose ID defaults to -1.
 */
package com.zenmetor.adapter;

public class RecordsSaveInternalData {
	public String mRecordSaveInternalTitle = "";
	public boolean mRecordSaveInternalIsChecked = false;
	public int mRecordSaveInternalID = -1;
}
