/*
 * Activity that shows a contact list in a RecyclerView, with a linear layout and default item
 * animations, together with a search field. It declares the contact click callbacks and an options
 * menu, and clears the search field whenever it gains focus.
 */
package com.zenmetor.guardian;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zenmetor.adapter.ContactAdapter;
import com.zenmetor.adapter.ContactData;
import com.zenmetor.adapter.GroupContactAdapter;

public class BuildMUCActivity extends ActionBarActivity implements ContactAdapter.OnContactClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_build_muc);
		final EditText messageSearchArea = (EditText)findViewById(R.id.message_search_area);
		RecyclerView contactList = (RecyclerView)findViewById(R.id.contact_group_list);
		// The adapter is built from the list's own context, with null as its second argument.
		GroupContactAdapter contactAdapter = new GroupContactAdapter(contactList.getContext(), null);
		contactList.setAdapter(contactAdapter);
		// The layout manager gets the application context rather than the activity.
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
		contactList.setAdapter(contactAdapter);
		contactList.setLayoutManager(mLinearLayoutManager);
		contactList.setItemAnimator(new DefaultItemAnimator());
		// Any exception from registering the listener is printed, and onCreate continues.
		try {
			messageSearchArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The field's text is wiped each time it gains focus, so a typed query is lost
					// on refocus.
					if (hasFocus==true&&v!=null) {
						((EditText) v).setText("");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_build_muc, menu);
		// Returning true shows the menu inflated from menu_build_muc.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_ok) {
			return true;
		}
		// Items other than action_ok go to the default handling.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void contactClick(ContactData d) {
		
	}

	@Override
	public void telClick(String number) {
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
	}

}
