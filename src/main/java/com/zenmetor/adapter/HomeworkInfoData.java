/*
 * Carries one homework entry's class, name, date and content as Serializable strings, with a copy
 * constructor that copies all four.
 */
package com.zenmetor.adapter;

import java.io.Serializable;

public class HomeworkInfoData implements Serializable{
    /**
     * Fields start as empty strings rather than null.
     */
    public String mHomeworkInfoClass= "";
    public String mHomeworkInfoName = "";
    public String mHomeworkInfoDate = "";
    public String mHomeworkInfoContent = "";


    public HomeworkInfoData(){

    }
    public HomeworkInfoData(HomeworkInfoData rhs){
        this.mHomeworkInfoClass= rhs.mHomeworkInfoClass;
        this.mHomeworkInfoName = rhs.mHomeworkInfoName;
        this.mHomeworkInfoDate = rhs.mHomeworkInfoDate;
        this.mHomeworkInfoContent = rhs.mHomeworkInfoContent;
    }
}
