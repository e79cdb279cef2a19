/*
 * Shows the user's score and examination records from ScoreAdapter, with a pull-to-refresh list
 * and a placeholder view when there are none. Records are loaded on creation, on each pull (with
 * the flag true) and on every resume. The service is bound between resume and pause, but its
 * connect callback does nothing, so loading never waits on it. The menu handler finishes on Home,
 * switches to LoginActivity for a manual login, or shows an about dialog.
 */
package com.zenmetor.guardian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenmetor.adapter.ScoreAdapter;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.UINotifyType;
import com.zenmetor.util.UIUtil;
import de.greenrobot.event.EventBus;
import com.zenmetor.widget.PullRefreshLayout.PullRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExaminationActivity extends ActionBarActivity {

    ScoreAdapter adapter= null;
    ListView listView = null;
    PullRefreshLayout listViewRefreshLayout = null;
    /**
     * The connect callback is empty, so connecting triggers no reload; data comes only from
     * loadFreshData calls.
     */
    ServiceConnector service = new ServiceConnector(this, new ServiceConnector.ServiceConnectListener() {
        @Override
        public void onConnected() {

        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set SystemBar background
        UIUtil.setStatusBarBg(this);

        setContentView(R.layout.activity_examination);

        adapter = new ScoreAdapter(this);
        listView  = (ListView)findViewById(R.id.examination_list);
        listView.setAdapter(adapter);
        // This first load is followed by loadFreshData() at the end of onCreate, which loads again
        // and also updates the placeholder and scroll position.
        adapter.loadFreshData(false);
        // ALWAYS_SCROLL makes the list jump to its bottom whenever the data changes, keeping the
        // newest records in view.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        listViewRefreshLayout = (PullRefreshLayout) findViewById(R.id.examination_list_layout);
        listViewRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.loadFreshData(true);

                // The refresh indicator is cleared as soon as loadFreshData(true) returns.
                listViewRefreshLayout.setRefreshing(false);
            }
        });

        //Set Selection colorless
        Drawable drawable = getResources().getDrawable(android.R.drawable.title_bar);
        // Uses the platform title_bar drawable as the row selector.
        listView.setSelector(drawable);
        
        loadFreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; returning true still lets the menu be displayed with whatever
        // items it holds.
        return true;
    }

    /**
     * Returns true for every item, including unknown ones, so the superclass handler is never
     * consulted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_change_account:
                Intent intent = new Intent(this,LoginActivity.class);
                // The manualLogin extra is set to true, and this activity finishes so it does not
                // stay on the back stack under the login screen.
                intent.putExtra("manualLogin", true);
                startActivity(intent);
                finish();
                break;
            case R.id.action_about:
                showAboutDialog();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reloads without the refresh flag, then scrolls and selects at getCount(), the end of the
     * list. With 0 records the examination_normal placeholder becomes visible; with 5, it is
     * hidden and the list moves to its end. The placeholder is only toggled when the layout
     * contains it.
     */
    public void loadFreshData(){
        if(adapter != null){
            adapter.loadFreshData(false);
            listView.smoothScrollToPosition(adapter.getCount());
            listView.setSelection(adapter.getCount());
            listView.setSelection(adapter.getCount());

            LinearLayout examinationNormal = (LinearLayout) findViewById(R.id.examination_normal);
            if (examinationNormal != null) {
                if(adapter.getCount() == 0){
                    examinationNormal.setVisibility(View.VISIBLE);
                }else{
                    examinationNormal.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Wraps the arguments in a UINotifyType and posts it on the default EventBus.
     */
    public void onNewExaminationCome(int readyCommand, boolean isSave) {
        EventBus.getDefault().post(new UINotifyType(
                readyCommand, isSave));
    }
    
    private void loadTestData() {
        // Builds three identical records, each with a name, today's date from CommonFunction and
        // the JSON from getJSONStr. It then replaces the adapter's whole list through
        // setScoreList.
        ArrayList<Map<String, Object>> testDataArray = new ArrayList();
        
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("name", "张三");
        record.put("date", CommonFunction.getCurDateToStr());
        record.put("content", getJSONStr());
        testDataArray.add(record);

        Map<String, Object> record1 = new HashMap<String, Object>();
        record1.put("name", "张三");
        record1.put("date", CommonFunction.getCurDateToStr());
        record1.put("content", getJSONStr());
        testDataArray.add(record1);

        Map<String, Object> record2 = new HashMap<String, Object>();
        record2.put("name", "张三");
        record2.put("date", CommonFunction.getCurDateToStr());
        record2.put("content", getJSONStr());
        testDataArray.add(record2);
        
        adapter.setScoreList(testDataArray);
    }
    
    private String getJSONStr() {
        // Returns a JSON object whose "homework" key holds an array of three strings.
        return "{\"homework\" : [\"背诵3篇古诗\",\"听写6个词语\",\"读课文两遍\"]}";
    }

    @Override
    protected void onPause() {
        service.disconnectService();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads before connecting, so the list is refreshed every time the activity returns to
        // the foreground.
        loadFreshData();
        service.connectService();

        super.onResume();
    }

    public void showAboutDialog(){
        // The message is the about_message string followed by the float converted with
        // String.valueOf, which for 1.1f gives "1.1".
        float version = 1.1f;
        String ver = String.valueOf(version);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.about_message)+ver)
                .setTitle(R.string.about)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }
}
