package com.zenmetor.widget;

/**
 * Has no members.
 */
public class ContactGroupItem {

}
