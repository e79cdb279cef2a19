/*
 * Serializable date-time pick, each field -1 until set; dump prints them with unit marks.
 */
package com.zenmetor.adapter;

import java.io.Serializable;

public class DateTimeSelectData implements Serializable {
    public int year = -1;//年
    public int mouth = -1;//月
    public int day = -1;//日
    public int hoursOfDay = -1;//时
    public int minute = -1;//分
    public String dump() {
        String dumpStr = "";
        // No zero padding: hour 9, minute 5 print as 9:5.
        dumpStr = year + "年" + mouth + "月" + day + "日" + " " + hoursOfDay + ":" + minute;
        return dumpStr;
    }
}
