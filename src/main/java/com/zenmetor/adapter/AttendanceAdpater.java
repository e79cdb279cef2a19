/*
 * Backs a list of attendance records from the attendance table in newdatabase.db, each held as a
 * map of id, image_path, content, date and isread strings. loadFreshData fills or extends the list
 * in one of three ways (a whole chosen day, one page of older rows, or all newer rows) and keeps
 * it ascending by date then id. getView splits each record's content into name, date and time and
 * picks the photo source from image_path. For http paths it shows a placeholder and starts
 * AxService, and onImageReady writes a given path into the record with that id and redraws.
 */
package com.zenmetor.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetor.coreService.AxService;
import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AttendanceAdpater extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    ArrayList<Map<String, Object>> datas;
    int currentPosition = 0;
    /**
     * Day filter compared with strftime('%Y-%m-%d', date), so it must be in that form; once
     * non-empty it is never cleared here, so later loads stay in day mode.
     */
    String mSearchDate = "";

    public AttendanceAdpater(Context c) {
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        datas = new ArrayList<>();
    }

    /**
     * Updates the first record whose id string parses to this id and redraws; an unknown id
     * changes nothing, and a non-numeric stored id makes Long.parseLong throw
     * NumberFormatException.
     */
    public void onImageReady(long id, String path) {
        for (int i = 0; i < datas.size(); i++) {

            long recordId = Long.parseLong((String)datas.get(i).get("id"));
            if (id == recordId) {
                datas.get(i).put("image_path", path);
                Log.i("Attendance view", "++++++++Image Path:" + path + " id:" + id);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Replaces the contents with the given maps, sharing the map objects rather than copying them.
     */
    public void setAttendanceList(ArrayList<Map<String, Object>> l) {
        datas.clear();
        for (Map<String, Object> record : l) {
            datas.add(record);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns false in every case; the list itself is the result. historyData only matters when no
     * day filter is set and the list already has rows.
     */
    public boolean loadFreshData(boolean historyData, String searchDate) {

        DatabaseHelper dbHelper = new DatabaseHelper(context, "newdatabase.db");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "";
        String[] selectionArgs = null;

        // A null or empty searchDate keeps the current filter, so passing an empty string does not
        // leave day mode.
        if (searchDate != null && searchDate.length() > 0
                && (!mSearchDate.equals(searchDate))) {
            mSearchDate = searchDate;
        }

        int mRecordPageSize = Config.AttendapceItemCountInPage;
        // Day mode reloads from scratch with every row of that day and no page limit.
        if (mSearchDate.length() > 0) {
            sql = "select * from attendance where strftime('%Y-%m-%d', date)==? order by date;";
            selectionArgs = new String[]{mSearchDate};
            datas.clear();
        }
        else if(mSearchDate.length() == 0) {

            if (datas != null && !datas.isEmpty()) {
                if (historyData) {
                    // Older records start at the first, oldest, entry, by date then id; DESC order
                    // plus insertion at index 0 keeps the list ascending.
                    Map<String, Object> r = datas.get(0);
                    // Ties on date are split by id, so rows sharing the first entry's date are
                    // neither skipped nor fetched twice.
                    sql = "SELECT * FROM attendance WHERE date < ? OR (date = ? AND id < ?) ORDER BY date DESC, id DESC LIMIT "
                            + String.valueOf(mRecordPageSize);
                    selectionArgs = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
                } else {
                    // Newer rows follow the last, newest entry by the same date-then-id key,
                    // ascending with no limit, and are appended.
                    Map<String, Object> r = datas.get(datas.size() - 1);
                    sql = "SELECT * FROM attendance WHERE date > ? OR (date = ? AND id > ?) ORDER BY date, id";
                    selectionArgs = new String[]{String.valueOf(r.get("date")), String.valueOf(r.get("date")), String.valueOf(r.get("id"))};
                }
            } else { // Get the latest attendance records
                datas = new ArrayList<>();
                // The subquery yields the newest N date values with repeats, so at most N distinct
                // dates, and every row on those dates is loaded; with N = 3 and newest dates D, D,
                // E, all rows dated D or E come back, possibly more than three.
                sql = "SELECT * FROM attendance WHERE date IN(SELECT date FROM attendance ORDER BY date DESC LIMIT "
                        + String.valueOf(mRecordPageSize) + ") ORDER BY date, id";
            }
        }

        // selectionArgs stays null for the first-page query, which has no placeholders.
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Columns are read by position, so the table must order them id, image path, content,
            // date, isread.
            String id = cursor.getString(0);
            String imagepath = cursor.getString(1);
            String content = cursor.getString(2);
            String date = cursor.getString(3);
            String isread = cursor.getString(4);

            Map<String, Object> record = new HashMap<>();
            record.put("id", id);
            record.put("image_path", imagepath);
            record.put("content", content);
            record.put("date", date);
            record.put("isread", isread);

            // Day mode rebuilds the list in the SQL's ascending order, whatever historyData says.
            if(historyData && mSearchDate.length() == 0)
                datas.add(0, record);
            else
                datas.add(record);

            cursor.moveToNext();
        }

        cursor.close();
        notifyDataSetChanged();
        db.close();
        dbHelper.close();

        return false;
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Out-of-range positions, negatives included, return null instead of throwing.
        return (datas != null && position >= 0 && datas.size() > position) ? datas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.attendance_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photo = (ImageView) view.findViewById(R.id.attendance_item_image);
            viewHolder.stuName = (TextView) view.findViewById(R.id.attendance_item_name);
            viewHolder.stuDate = (TextView) view.findViewById(R.id.attendance_item_date);
            viewHolder.stuTime = (TextView) view.findViewById(R.id.attendance_item_time);

            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        Map<String, Object> r = datas.get(position);
        String path = (String) r.get("image_path");
        if (path != null) {
            // indexOf(...) == 0 is a prefix test. Every bind of a row whose path still starts with
            // http shows the placeholder again and sends another start request with the URL and
            // record id as extras.
            if (path.indexOf("http") == 0) { // Network path
                Picasso.with(context)
                        .load(R.drawable.downloading)
                        .fit()
                        .into(viewHolder.photo);

                Intent intent = new Intent(context, AxService.class);
                intent.putExtra("URL", (String) r.get("image_path"));
                intent.putExtra("ID", (String) r.get("id"));
                context.startService(intent);
            } else if (path.indexOf("no_image") == 0) {  //Pic Path with name no_image
                Picasso.with(context)
                        .load(R.drawable.zimu)
                        .fit()
                        .into(viewHolder.photo);
            } else {
                Uri uri = Uri.fromFile(new File(path));
                Picasso.with(context)      //local path
                        .load(uri)
                        .fit()
                        .into(viewHolder.photo);
            }
        } else {
            // no photo: the recycled row's image goes too
            Picasso.with(context).cancelRequest(viewHolder.photo);
            viewHolder.photo.setImageDrawable(null);
        }

        // Content needs at least three space-separated parts, read as name, date and time; fewer
        // throw ArrayIndexOutOfBoundsException.
        String[] contents = ((String) r.get("content")).split(" ");
        viewHolder.stuName.setText(contents[0]);

        viewHolder.stuDate.setText(contents[1]);
        viewHolder.stuTime.setText(contents[2]);

        return view;
    }

    /**
     * Kept in the row's tag so recycled rows skip findViewById; only photo, stuName, stuDate and
     * stuTime are filled.
     */
    class ViewHolder {
        public ImageView photo;
        public TextView stuName;
        public TextView stuTime;
        public TextView content;
        public TextView stuDate;
    }
}
