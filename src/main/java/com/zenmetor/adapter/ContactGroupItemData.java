package com.zenmetor.adapter;

/**
 * One contact within a group, with its check state.
 */
public class ContactGroupItemData {
    public String contactItemName;
    public String contactHeadImgPath;
    public int contactHeadResId;

    public String recvPhoneNumber;
    public String phoneNumber;

    public String recvPhoneServiceNumber; //receive phone number for IPD service
    public String phoneServiceName;       //IPD phone service name
    public boolean contactItemIsCheck;
}
