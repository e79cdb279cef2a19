/*
 * Lists records from the newhomework table in newdatabase.db, each kept as a map of id, date, name
 * and content strings. loadFreshData loads a first page, older rows or newer rows, keyed on the
 * date and id of the list's ends. getView parses each content as JSON with a subject and a detail
 * array, showing the subject, the date cut to yyyy-MM-dd and the student name. Errors there are
 * printed and swallowed, so a bad record still gets a row.
 */
package com.zenmetor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetor.guardian.HomeworkSubitem;
import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExaminationAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;

    ArrayList<Map<String, Object>> datas = new ArrayList<>();

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    SimpleDateFormat dw = new SimpleDateFormat("E", Locale.CHINA);
    SimpleDateFormat dparse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    private class ViewHolder {
        public TextView mHomeworkTextViewDate;
        public TextView mHomeworkTextViewClass;
        public TextView mStudentName;
        public LinearLayout mHomeworkContent;
    }

    public ExaminationAdapter(Context c) {
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the contents with the given maps, sharing them rather than copying.
     */
    public void setAttendanceList(ArrayList<Map<String, Object>> l) {
        datas.clear();
        for (Map<String, Object> record : l) {
            datas.add(record);
        }
        notifyDataSetChanged();
    }

    /**
     * Both paging branches need at least one loaded record; with an empty list the first page is
     * loaded whatever historyData says.
     */
    public void loadFreshData(boolean historyData) {

        DatabaseHelper dbHelper = new DatabaseHelper(context, "newdatabase.db");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "";
        String[] selectionArgs = null;

        int mRecordPageSize = Config.ScoreItemInPage;
        if (datas != null && !datas.isEmpty()) {
            // Older rows come newest-first, up to one page, and each goes to the front, leaving
            // them ascending before the current first record. Ties on date are split by id so no
            // row is skipped or fetched twice.
            if (historyData) {
                Map<String, Object> r = datas.get(0);
                sql = "SELECT * FROM newhomework WHERE date < ? OR (date = ? AND id < ?) ORDER BY date DESC, id DESC LIMIT "
                        + String.valueOf(mRecordPageSize);
                selectionArgs = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
            } else {
                // Newer rows after the last record come ascending with no limit and are appended.
                Map<String, Object> r = datas.get(datas.size() - 1);
                sql = "SELECT * FROM newhomework WHERE date > ? OR (date = ? AND id > ?) ORDER BY date, id";
                selectionArgs = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
            }
        } else { // Get the latest homework records
            datas = new ArrayList<>();
            // The inner query picks the newest N date values, possibly repeated; the outer LIMIT
            // keeps only the first N rows of the ascending result on those dates.
            sql = "SELECT * FROM newhomework WHERE date IN(SELECT date FROM newhomework ORDER BY date DESC LIMIT "
                    + String.valueOf(mRecordPageSize) + ") ORDER BY date, id LIMIT " + String.valueOf(mRecordPageSize);
        }

        Cursor cursor = db.rawQuery(sql, selectionArgs);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Columns are read by position, so the table must order them id, date, name, content.
            String id = cursor.getString(0);
            String date = cursor.getString(1);
            String name = cursor.getString(2);
            String content = cursor.getString(3);

            Map<String, Object> record = new HashMap<>();
            record.put("id", id);
            record.put("date", date);
            record.put("name", name);
            record.put("content", content);

            // With historyData true every row goes to the front, even on a first load, which then
            // reverses the ascending SQL order.
            if(historyData)
                datas.add(0, record);
            else
                datas.add(record);

            cursor.moveToNext();
        }

        cursor.close();
        notifyDataSetChanged();
        db.close();
        dbHelper.close();
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Only an empty or null list returns null; any other out-of-range position throws
        // IndexOutOfBoundsException.
        return datas != null && !datas.isEmpty()? datas.get(position): null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.score_item, parent, false);

            holder.mHomeworkTextViewClass = (TextView) v.findViewById(R.id.homework_class);
            holder.mHomeworkTextViewDate = (TextView) v.findViewById(R.id.homework_date);
            holder.mStudentName = (TextView) v.findViewById(R.id.student_name_homework);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Map<String, Object> item = datas.get(position);

        String content = (String) item.get("content");
        try {
            // content must be a JSON object with a string subject and a detail array; a missing
            // key throws JSONException.
            JSONObject homework = new JSONObject(content);
            JSONArray details = homework.getJSONArray("detail");
            String subject = homework.getString("subject");

            holder.mHomeworkTextViewClass.setText(subject);
            // The date must match yyyy-MM-dd HH:mm:ss to parse.
            Date d = dparse.parse((String) item.get("date"));
            holder.mHomeworkTextViewDate.setText(df.format(d));
            holder.mStudentName.setText((String) item.get("name"));

            // An empty detail array leaves the container's existing children in place, so a
            // recycled row keeps what it showed before.
            if(details.length() > 0){
                holder.mHomeworkContent.removeAllViews();

                for(int i=0; i< details.length(); i++){
                    String homeworkDetail = details.getString(i);

                    HomeworkSubitem subView = new HomeworkSubitem(context);
                    subView.setContent(homeworkDetail);
                    holder.mHomeworkContent.addView(subView);
                }
            }

        } catch (ParseException e) {
            // Any failure stops filling the row at that point; the view is still returned with
            // what was set, possibly text left from a recycled row.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }
}
