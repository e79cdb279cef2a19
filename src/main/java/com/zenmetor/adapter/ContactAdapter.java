/*
 * Shows contacts two per RecyclerView row, backed by one ordered list in which recvPhoneNumber
 * identifies a contact. The add, replace and unread-count methods all match on recvPhoneNumber and
 * redraw the whole list. onBindViewHolder maps row i to entries 2i and 2i+1. The listener given to
 * the constructor is handed to each row's ContactItem.
 */
package com.zenmetor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmetor.guardian.R;
import com.zenmetor.widget.ContactItem;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnContactClickListener listener = null;
    private ArrayList<ContactData> datas = new ArrayList<>();

    public ContactAdapter(OnContactClickListener l) {
        listener = l;
    }

    public interface OnContactClickListener {
        void telClick(String contactPhoneString);

        void contactClick(ContactData contactItem);
    }

    public void addContact(final ContactData d) {
        datas.add(d);
        notifyDataSetChanged();
    }

    /**
     * Adds d and returns true only when no stored contact has the same recvPhoneNumber; a
     * duplicate returns false and leaves the list as it was. Stored contacts need a non-null
     * recvPhoneNumber, since equals is called on it.
     */
    public boolean addContactIfNotExsit(final ContactData d) {
        boolean result = false;
        boolean isExsit = false;

        //  Search in contact list by receive phone number
        for (ContactData contact : datas) {
            if (contact.recvPhoneNumber.equals(d.recvPhoneNumber)) {
                isExsit = true;
                break;
            }
        }

        if (!isExsit) {
            datas.add(d);
            notifyDataSetChanged();
            result = true;
        } else
            result = false;

        return result;
    }

    /**
     * Replaces the first contact with the same recvPhoneNumber by data, keeping its position, and
     * returns true; returns false when none matches.
     */
    public boolean modifyIfExsit(final ContactData data) {

        boolean result = false;
        boolean isExsit = false;
        int index = -1;
        ArrayList<ContactData> listContactItem = datas;
        //  Search in contact list by receive phone number
        for (ContactData contact : listContactItem) {
            if (contact.recvPhoneNumber.equals(data.recvPhoneNumber)) {
                isExsit = true;
                // ContactData has no equals override, so indexOf finds this same object and yields
                // the loop's current position.
                index = listContactItem.indexOf(contact);
                break;
            }
        }

        if (isExsit && (-1 != index)) {
            listContactItem.set(index, data);
            notifyDataSetChanged();
            result = true;
        } else
            result = false;

        return result;
    }

    /**
     * Sets noReadCount on the first contact whose recvPhoneNumber equals contact; an unknown
     * number changes nothing and does not redraw.
     */
    public void changeNoReadCountByContact(final int noReadCount, final String contact) {
        for (ContactData contactData : datas) {
            if (contactData.recvPhoneNumber.equals(contact)) {
                contactData.noReadCount = noReadCount;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.contact_group_item, viewGroup, false);
        RecyclerView.ViewHolder holer = new ContactItemViewHolder(v);
        ((ContactItemViewHolder) holer).setOnContactClickListener(listener);
        return holer;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ContactItemViewHolder civh = (ContactItemViewHolder) viewHolder;
        // Example: row 2 uses entries 4 and 5; with five contacts entry 5 does not exist, so the
        // right side gets null.
        int indexLeft = i * 2;
        int indexRight = i * 2 + 1;
        ContactData dataLeft = datas.get(indexLeft);
        ContactData dataRight = null;
        if (datas.size() > indexRight) {
            dataRight = datas.get(indexRight);
        }
        civh.ci.setItemData(dataLeft, dataRight);
    }

    @Override
    public int getItemCount() {
        // Rounds up: five contacts give 2 + 1 = 3 rows, four give 2.
        int count = ((datas.size() / 2) + (datas.size() % 2 != 0 ? 1 : 0));
        return count;
    }

    public class ContactItemViewHolder extends RecyclerView.ViewHolder {
        public ContactItem ci = null;

        public ContactItemViewHolder(View itemView) {
            super(itemView);
            ci = new ContactItem(itemView);
        }

        public void setOnContactClickListener(OnContactClickListener listener) {
            ci.setOnContactClickListener(listener);
        }
    }
}
