/*
 * Holds one homework record's display values as plain strings in a Serializable object, with a
 * copy constructor for taking snapshots.
 */
package com.zenmetor.adapter;

import java.io.Serializable;

public class HomeworkHisItemData implements Serializable{
    /**
     * Every field starts as an empty string, so readers such as HomeworkAdapter can call length()
     * without a null check unless null is assigned.
     */
    public String msgType= "";
    public String msgCreateDate = "";
    public String msgName = "";
    public String msgSender = "";
    public String msgContent = "";
    public String msgFeedback = "";
    public String msgFeedbackID = "";
    public String msgImagePath = "";

    public HomeworkHisItemData(){

    }
    /**
     * Copies all eight fields; strings are immutable, so later reassignments on either object do
     * not affect the other.
     */
    public HomeworkHisItemData(HomeworkHisItemData rhs){
        this.msgType = rhs.msgType;
        this.msgCreateDate = rhs.msgCreateDate;
        this.msgName  = rhs.msgName;
        this.msgContent = rhs.msgContent;
        this.msgFeedback = rhs.msgFeedback;
        this.msgFeedbackID = rhs.msgFeedbackID;
        this.msgImagePath = rhs.msgImagePath;
        this.msgSender = rhs.msgSender;
    }
}
