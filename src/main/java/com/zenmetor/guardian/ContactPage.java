/*
 * A fragment hosted by MainActivity that shows contacts together with their unread counts.
 * Attaching to MainActivity starts a login with the stored credentials, and each resume asks the
 * activity's service for contacts. Incoming contacts go through NotifyContacts, which adds new
 * entries and updates existing ones. NotifyContactNoReadCount updates just the counts. Tapping a
 * contact hands a ChatPeerEntity to MainActivity to open the chat.
 */
package com.zenmetor.guardian;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmetor.adapter.ContactAdapter;
import com.zenmetor.adapter.ContactData;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.ContactEntity;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.Profile;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactPage extends Fragment implements ContactAdapter.OnContactClickListener {

    private RecyclerView contactList = null;
    private ContactAdapter contactAdapter = null;
    public int index;

    /**
     * Ignored until onActivityCreated has built the adapter. The sender falls back to a fixed
     * literal when no user name is stored. When addContactIfNotExsit reports that the entry was
     * not added, the existing entry is updated instead, so repeated notices for one contact do not
     * add rows.
     */
    public void NotifyContacts(ContactEntity contactEntity) {
        if (contactEntity == null || contactAdapter == null)
            return;

        ContactData c1 = new ContactData();
        c1.teacherName = contactEntity.getTeacherName();
        c1.gradeClassName = contactEntity.getGradeClassName();
        c1.schoolName = contactEntity.getSchoolName();
        c1.guardianName = contactEntity.getUserName();

        String Username = Parameter.getInstance().getUserName();
        if (Username != null)
            c1.phoneNumber = Username;
        else
            c1.phoneNumber = "13500000002";
        c1.recvPhoneNumber = contactEntity.getUserName();
        c1.recvPhoneServiceNumber = contactEntity.getServiceName();
        c1.noReadCount = contactEntity.getNoReadCount();
        if (!contactAdapter.addContactIfNotExsit(c1)) {
            contactAdapter.modifyIfExsit(c1);
        }
    }

    /**
     * Unlike NotifyContacts, this does not check for a null entity. The count is applied to
     * whichever adapter entry matches the entity's user name.
     */
    public void NotifyContactNoReadCount(ContactEntity contactEntity) {
        if (contactAdapter != null) {
            contactAdapter.changeNoReadCountByContact(contactEntity.getNoReadCount(),
                    contactEntity.getUserName());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Login is attempted only when the host is a MainActivity. It runs before onCreateView, so
        // it starts before the list exists.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).service.ServiceXMPPLogin(
                    Parameter.getInstance().getUserName(), Parameter.getInstance().getPassword());
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 装载 ContactPage的界面
        View v = inflater.inflate(R.layout.fragment_contact_page, container, false);
        contactList = (RecyclerView) v.findViewById(R.id.teacher_list);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here rather than in onCreateView, so every notify method is a
        // no-op until the host activity has finished creation.
        contactAdapter = new ContactAdapter(this);
        contactList.setAdapter(contactAdapter);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        contactList.setAdapter(contactAdapter);
        contactList.setLayoutManager(mLinearLayoutManager);
        contactList.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes a MainActivity host and throws ClassCastException for any other.
        // Contacts are requested again on every resume.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.service.ServiceXMPPGetContacts();
        }
    }

    /**
     * Builds one entry per map from Profile. Grade and class are joined as text, so "3" and "2"
     * give "32", and a missing key gives text such as "null2". An exception on one entry is
     * printed and that entry is skipped, while the loop continues.
     */
    public void loadContacts() {

        ArrayList<HashMap<String, String>> contacts = Profile.getInstance().getContacts();
        for (HashMap<String, String> c : contacts) {
            try {
                ContactData cd = new ContactData();
                cd.phoneNumber = c.get("phone");
                cd.teacherName = c.get("staff");
                cd.gradeClassName = c.get("grade") + c.get("class");
                cd.schoolName = c.get("school");
                contactAdapter.addContact(cd);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public void contactClick(ContactData d) {
        // The adapter's teacherName becomes the peer's mGuardianName, and the tap is forwarded
        // only while the fragment is attached to an activity.
        System.out.println("++++++++Click contact:" + d.phoneNumber);
        ChatPeerEntity peerEntity = new ChatPeerEntity();
        peerEntity.mSender = d.phoneNumber;
        peerEntity.mSenderServiceName = d.phoneServiceName;
        peerEntity.mReceiver = d.recvPhoneNumber;
        peerEntity.mReceiverServiceName = d.recvPhoneServiceNumber;
        peerEntity.mStudentName = d.studentName;
        peerEntity.mGuardianName = d.teacherName;

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.ShowChatActivity(peerEntity);
        }
    }

    /**
     * Adds the same three entries in five rounds, making fifteen addContact calls; whether the
     * repeats show as separate rows depends on addContact.
     */
    public void loadGuardians() {
        ContactData c1 = new ContactData();
        c1.studentName = "Stu A";
        c1.guardianName = "G 1";
        c1.phoneNumber = "10086";

        ContactData c2 = new ContactData();
        c2.studentName = "Stu B";
        c2.guardianName = "G2";
        c2.phoneNumber = "10086";

        ContactData c3 = new ContactData();
        c3.studentName = "Stu C";
        c3.guardianName = "G3";
        c3.phoneNumber = "10086";

        contactAdapter.addContact(c1);
        contactAdapter.addContact(c2);
        contactAdapter.addContact(c3);

        contactAdapter.addContact(c1);
        contactAdapter.addContact(c2);
        contactAdapter.addContact(c3);

        contactAdapter.addContact(c1);
        contactAdapter.addContact(c2);
        contactAdapter.addContact(c3);

        contactAdapter.addContact(c1);
        contactAdapter.addContact(c2);
        contactAdapter.addContact(c3);

        contactAdapter.addContact(c1);
        contactAdapter.addContact(c2);
        contactAdapter.addContact(c3);
    }

    @Override
    public void telClick(String number) {

    }
}
