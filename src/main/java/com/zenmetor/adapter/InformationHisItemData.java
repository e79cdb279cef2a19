/*
 * Carries one information message's type, creation date, name, title and content as Serializable
 * strings.
 */
package com.zenmetor.adapter;

import java.io.Serializable;

public class InformationHisItemData implements Serializable{
    public String msgType= "";
    public String msgCreateDate = "";
    public String msgName = "";
    public String msgTitle = "";
    public String msgContent = "";

    public InformationHisItemData(){

    }
    /**
     * Builds a separate object holding the same five string values as rhs.
     */
    public InformationHisItemData(InformationHisItemData rhs){
        this.msgType = rhs.msgType;
        this.msgCreateDate = rhs.msgCreateDate;
        this.msgName  = rhs.msgName;
        this.msgContent = rhs.msgContent;
        this.msgTitle = rhs.msgTitle;
        this.msgContent = rhs.msgContent;
    }
}
