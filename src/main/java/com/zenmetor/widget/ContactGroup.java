/*
 * Binds one contact group to a section view: a text label showing the group's index, and a
 * ListView of the group's contacts whose height is stretched to fit every row. setContactGroupData
 * fills both, and the list's item clicks go to whatever callback setContactItemClickListener has
 * stored. The list is hidden when the group has no contacts.
 */
package com.zenmetor.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenmetor.adapter.ContactGroupData;
import com.zenmetor.adapter.ContactGroupItemData;
import com.zenmetor.adapter.GroupContactAdapter;
import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContactGroup {
	
	/**
	 * Both view fields stay null when the constructor gets a null view, so every later use checks
	 * them first.
	 */
	private TextView mContactGroupIndex = null;
	
	private ListView mContactGroupList = null;

	/**
	 * Read only when a row is clicked, so the callback can be set before or after the data is
	 * bound.
	 */
	private GroupContactAdapter.GroupContactItemCallback mCallback = null;
	
    public ContactGroup(View v)
    {
        if (v != null)
        {   
        	mContactGroupIndex = (TextView)v.findViewById(R.id.contacts_group_index);
        	mContactGroupList = (ListView)v.findViewById(R.id.contacts_group_list);
        }	
    }

    /**
     * A null context skips all binding; otherwise data must be non-null, because contactGroupIndex
     * is read from it without a check.
     */
    public void setContactGroupData(Context context, final ContactGroupData data)
    {
    	if (context != null)
    	{
        	if (mContactGroupIndex != null)
        	{
        		mContactGroupIndex.setText(data.contactGroupIndex);
        	}
        	
        	if (mContactGroupList != null)
        	{
        		if ((data.contactGroupList != null) && (data.contactGroupList.size() > 0))
        		{
    			
        			// The click handler reads this list without the null items that getData skips, so
        			// the position it receives indexes the rows shown.
        			final List<ContactGroupItemData> tmpContactGroupList = new ArrayList<ContactGroupItemData>(data.contactGroupList);
        			tmpContactGroupList.removeAll(Collections.singleton(null));
        			// SimpleAdapter binds each map value whose key is in Config.CONTACT_ITEM_KEYS
        			// to the matching view id in Config.CONTACT_ITEM_RES, so the "head" and "name"
        			// keys written by getData are what reach the row.
        			SimpleAdapter adapter = new SimpleAdapter(context, getData(data.contactGroupList), R.layout.contact_group_item, Config.CONTACT_ITEM_KEYS, Config.CONTACT_ITEM_RES);
    			
        			mContactGroupList.setAdapter(adapter);
        			// Must follow setAdapter, since setListViewHeight reads the adapter back from
        			// the list and does nothing without one.
        			setListViewHeight(mContactGroupList);
        			mContactGroupList.setVisibility(View.VISIBLE);
   	        		// Each call replaces the previous listener, so clicks always resolve against
   	        		// the most recent group's list.
   	        		mContactGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (mCallback != null)
							{
								mCallback.OnGroupContactItemClick(tmpContactGroupList.get(position));
							}
						}
					});
        		}
        		else
        		{
        	   		if (mContactGroupList != null)
        	   		{
        	   			mContactGroupList.setVisibility(View.GONE);
        	   		}        			
        		}
       		}
    	}
    }
    
    /**
     * Sums each row's measured height, then adds one divider height per row; with 3 rows of 60 px
     * and a 2 px divider the list gets 180 + 6 = 186 px. The list needs non-null layout params, as
     * a view inflated inside a parent has.
     */
    public void setListViewHeight(ListView listView) { 
    	     
            ListAdapter listAdapter = listView.getAdapter();
            if (null == listAdapter) { 
                return; 
            } 
            int totalHeight = 0; 
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) {
                // A null convertView makes the adapter build a fresh row for each measurement.
                View listItem = listAdapter.getView(i, null, listView);
                // Passing 0 for both specs measures unconstrained, so each row reports its natural
                // height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight(); 
            } 
     
            ViewGroup.LayoutParams params = listView.getLayoutParams(); 
            params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount()); 
            listView.setLayoutParams(params);
    }     
  
    
    /**
     * Null items are skipped, so the map list can be shorter than the input.
     */
    public List<HashMap<String, Object>> getData(List<ContactGroupItemData> datas) {
		// datas must be non-null; an empty list yields an empty result.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
		for (ContactGroupItemData data : datas)
		{
			if (data != null)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("head", data.contactHeadResId);
				map.put("name", data.contactItemName);		
				list.add(map);
		  }
		}
		
		return list;
	}

	public void setContactItemClickListener(GroupContactAdapter.GroupContactItemCallback callback) {
		mCallback = callback;
	}	
}
