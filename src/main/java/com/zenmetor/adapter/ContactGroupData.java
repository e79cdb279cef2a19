package com.zenmetor.adapter;

import java.util.List;

/**
 * One index letter with the contacts filed under it.
 */
public class ContactGroupData {
    //List Group Index for Android, ex: A
    public String contactGroupIndex;
    //Each item group contact
    public List<ContactGroupItemData> contactGroupList;
}
