/*
 * Serializable holder for one child entry: school, grade, class, student, guardian, staff phone
 * and a checked flag.
 */
package com.zenmetor.adapter;

import java.io.Serializable;

public class AskForChildItemData implements Serializable {
    public String schoolName = "";
    public String gradeName = "";
    public String className = "";
    public String studentName = "";
    public String guardianName = "";
    public String staffPhone = "";
    public boolean itemIsChecked = false;
}
