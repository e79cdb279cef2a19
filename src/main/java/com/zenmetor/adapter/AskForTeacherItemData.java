/*
 * Plain holder pairing a class staff string with a phone string.
 */
package com.zenmetor.adapter;

public class AskForTeacherItemData {
    public String classstaff = "";
    public String phone = "";
}
