/*
 * Shows contact groups, one RecyclerView row per group index, from a map that starts as a TreeMap
 * and so keeps groups sorted by index. addContactGroupItemData adds contacts group by group.
 * searchWithText builds a filtered map of groups holding matching names. setContactGroupList swaps
 * in the map to show and keeps the first non-empty map it replaces in originDatas, which
 * searchWithText restores before filtering. Each row's ContactGroup gets its group data and the
 * item-click callback.
 */
package com.zenmetor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmetor.guardian.R;
import com.zenmetor.widget.ContactGroup;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class GroupContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Map<String, ContactGroupData> datas = null;
    /**
     * Unfiltered map saved once the shown map is first replaced while non-empty.
     */
    private Map<String, ContactGroupData> originDatas = null;
    private int expandedPosition = -1;
    private GroupContactItemViewHolder expandedItemView = null;

    private Context mContext;
    private GroupContactItemCallback mCallback = null;

    public GroupContactAdapter(Context context, GroupContactItemCallback callback) {
        datas = new TreeMap<>();
        mContext = context;
        mCallback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.contact_group, viewGroup, false);
        RecyclerView.ViewHolder holer = new GroupContactItemViewHolder(v);
        return holer;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final GroupContactItemViewHolder itemViewHolder = (GroupContactItemViewHolder) holder;

        // Position indexes the map's values in iteration order, sorted keys for a TreeMap.
        Object[] contactGroups = datas.values().toArray();
        ContactGroupData itemData = (ContactGroupData) contactGroups[position];
        itemViewHolder.item.setContactGroupData(mContext, itemData);
        // Item clicks inside the group go to mCallback; the row's own click listener below only
        // logs.
        itemViewHolder.item.setContactItemClickListener(mCallback);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Clilk item", itemViewHolder.toString());
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public void setContactGroupList(Map<String, ContactGroupData> tmpDatas) {
        // Example: after contacts were added, the first call with a search result saves the full
        // map here and later calls never overwrite it; a call made while the map is still empty
        // saves nothing.
        if (originDatas == null && datas.size() > 0)
            originDatas = datas;

        // The given map is used directly, not copied, so its iteration order becomes the row
        // order.
        datas = tmpDatas;
        notifyDataSetChanged();
    }

    /**
     * Null index or item is ignored; otherwise the item is appended to its group, creating the
     * group when missing.
     */
    public void addContactGroupItemData(String groupIndex, ContactGroupItemData itemData) {
        if (itemData == null || groupIndex == null) {
            return;
        }

        if (datas.containsKey(groupIndex)) {
            ContactGroupData tmpData = datas.get(groupIndex);
            if (tmpData.contactGroupList == null)
                tmpData.contactGroupList = new ArrayList<>();
            tmpData.contactGroupList.add(itemData);
        } else {
            ContactGroupData tmpData = new ContactGroupData();
            tmpData.contactGroupList = new ArrayList<>();
            tmpData.contactGroupList.add(itemData);
            tmpData.contactGroupIndex = groupIndex;
            datas.put(groupIndex, tmpData);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the shown map in place; if it is also originDatas, the saved full list is emptied
     * too.
     */
    public void clearAllContacts() {
        datas.clear();
        notifyDataSetChanged();
    }

    //Returns a new map with the contacts whose name contains searchText, or all contacts for an empty text
    public Map<String, ContactGroupData> searchWithText(String searchText) {
        // Resets the shown map to the saved full map without redrawing.
        if (originDatas != null)
            datas = originDatas;

        Map<String, ContactGroupData> retDatas = null;
        // Empty text returns the full map itself, not a copy; searchText must not be null.
        if (searchText.length() == 0) {
            retDatas = datas;
            return retDatas;
        }

        retDatas = new TreeMap<>();

        for (Map.Entry<String, ContactGroupData> entry : datas.entrySet()) {
            if (entry != null && entry.getValue() != null) {
                // Every group needs a non-null contactGroupList and every item a non-null name.
                // Matching is a case-sensitive substring test: "an" matches "Brian" but not
                // "ANNA".
                for (ContactGroupItemData itemData : entry.getValue().contactGroupList) {
                    int index = itemData.contactItemName.indexOf(searchText);
                    if (-1 != index) {
                        // Matches keep their group index, and groups without a match are left out.
                        if (retDatas.containsKey(entry.getKey())) {
                            ContactGroupData tmpGroupData = retDatas.get(entry.getKey());
                            if (tmpGroupData.contactGroupList == null)
                                tmpGroupData.contactGroupList = new ArrayList<>();
                            tmpGroupData.contactGroupList.add(itemData);
                        } else {
                            ContactGroupData tmpGroupData = new ContactGroupData();
                            tmpGroupData.contactGroupList = new ArrayList<>();
                            tmpGroupData.contactGroupList.add(itemData);
                            tmpGroupData.contactGroupIndex = entry.getKey();
                            retDatas.put(entry.getKey(), tmpGroupData);
                        }
                    }
                }
            }
        }
        return retDatas;
    }

    //View Holder
    public class GroupContactItemViewHolder extends RecyclerView.ViewHolder {
        public ContactGroup item = null;

        public GroupContactItemViewHolder(View itemView) {
            super(itemView);
            item = new ContactGroup(itemView);
        }
    }

    public interface GroupContactItemCallback {
        void OnGroupContactItemClick(final ContactGroupItemData itemData);
    }
}
