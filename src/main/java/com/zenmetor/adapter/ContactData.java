package com.zenmetor.adapter;

/**
 * Plain holder for one contact and its unread count.
 */
public class ContactData {
    public int noReadCount;           //  number of no read message count
    public String phoneNumber;         //  display phone user to

    //  contact information
    public String schoolName;         //  schoolName
    public String studentName;        //  student name
    public String guardianName;       //  guardian name
    /**
     * Key used by ContactAdapter for duplicate and update lookups.
     */
    public String recvPhoneNumber;    //  receive phone number
    public String recvPhoneServiceNumber;   //  receive phone number for IPD service
    public String phoneServiceName;   //  phone service name
    public String gradeClassName;     //  grade and class name
    public String teacherName;         //  class teacher or subject teacher name
}
