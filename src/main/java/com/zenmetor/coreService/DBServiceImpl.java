/*
 * Reads and writes the app's local SQLite tables: chat history in ofChatHistory, and homework,
 * feedback, attendance, score and interactive records. The chat methods borrow the shared helper
 * from DiskUtil and leave its handles open, while the other methods build a DatabaseHelper on
 * newdatabase.db for each call and close that database when done. Blocking queries return their
 * value or hand it to a Utils.MyCallBack, and the Async variants run them on a new thread, so the
 * callback fires on that thread. Pushed records are keyed by server id, and getRecordTableName
 * picks their table from the type.
 */
package com.zenmetor.coreService;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmetor.guardian.Utils;
import com.zenmetor.util.ChatEntity;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;
import com.zenmetor.util.DiskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBServiceImpl {

    /**
     * Starts a new thread for each call and returns at once; the callback runs on that thread, and
     * it never runs if the blocking query gives up early on a null user or a missing database.
     */
    public void getAllNoReadChatCountFromDBASync(final String argParam, final Utils.MyCallBack myCallBack) {
        new Thread() {
            public void run() {
                super.run();
                getAllNoReadChatCountFromDB(argParam, myCallBack);
            }
        }.start();
    }

    /**
     * get whole no read count from db, blocked, result code OF_RECV_GET_ALL_NOREAD_CHATS_COUNT
     * @param chatUser
     * @param myCallBack
     */
    public void getAllNoReadChatCountFromDB(String chatUser, Utils.MyCallBack myCallBack) {
        // A null user, helper or read handle ends the call with no callback at all, not a zero
        // count.
        if (chatUser == null) return;
        if (DiskUtil.getDatabaseHelper() == null) return;
        SQLiteDatabase readDB = DiskUtil.getDatabaseHelper().getReadDB();
        if (readDB == null)return;
        // Counts rows sent to chatUser that still have is_read = 0; the count aggregate yields one
        // row even when nothing matches, so a user with no unread messages is reported as 0.
        Cursor cursor = readDB.rawQuery("select count(0) from ofChatHistory where receiver_name = ? and is_read = 0;", new String[]{chatUser});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            myCallBack.result(Config.OF_RECV_GET_ALL_NOREAD_CHATS_COUNT, cursor.getInt(0));
        }
        cursor.close();
    }

    public void getWhoNoReadChatCountFromDBASync(final String argParam, final Utils.MyCallBack myCallBack) {
        new Thread() {
            public void run() {
                super.run();
                getWhoNoReadChatCountFromDB(argParam, myCallBack);
            }
        }.start();
    }

    /**
     * get one no read count from db, blocked, result code OF_RECV_GET_ALL_NOREAD_CHATS_COUNT
     * @param who
     * @param myCallBack
     */
    public void getWhoNoReadChatCountFromDB(String who, Utils.MyCallBack myCallBack) {
        if (who == null) return;
        // getContactNoReadFromDB answers 0 for a missing database, so unlike the all-count method
        // this still calls back, with 0, in that case.
        int unreadCount = getContactNoReadFromDB(who);
        if (myCallBack != null)
            myCallBack.result(Config.OF_RECV_GET_ALL_NOREAD_CHATS_COUNT, unreadCount);
    }


    /**
     * count all chats between sender and receiver from db, blocked
     * @param sender
     * @param receiver
     */
    public int getContactAllFromDB(String sender, String receiver) {
        if (sender == null) return 0;
        if (receiver == null) return 0;
        if (DiskUtil.getDatabaseHelper() == null) return 0;
        int allChat = 0;

        SQLiteDatabase readDB = DiskUtil.getDatabaseHelper().getReadDB();
        if (readDB == null) return 0;
        // The four bound values fill the placeholders in order and match both directions, so
        // swapping sender and receiver gives the same count; e.g. two messages from one side and
        // three from the other give 5.
        Cursor cursor = readDB.rawQuery("select count(0) from ofChatHistory where (sender_name=? and receiver_name=?) or (sender_name=? and receiver_name=?) ;", new String[]{sender, receiver, receiver, sender});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            allChat = cursor.getInt(0);
        }
        cursor.close();

        return allChat;
    }

    /**
     * Returns the newest message between the two names in either direction, or null when there is
     * none or the database is unavailable.
     */
    public ChatEntity getLatestContactChat(String sender, String receiver) {
        if (sender == null) return null;
        if (receiver == null) return null;
        if (DiskUtil.getDatabaseHelper() == null) return null;
        ChatEntity retEntity = null;
        SQLiteDatabase readDB = DiskUtil.getDatabaseHelper().getReadDB();
        if (readDB == null) return null;
        // Sorting by create_date descending puts the latest message first, and only that row is
        // read; the entity gets the argument names sender and receiver rather than the row's
        // stored names, with is_mine and is_read taken from the row.
        Cursor cursor = readDB.rawQuery("select chat_content,create_date,is_mine,is_read from ofChatHistory where (sender_name=? and receiver_name=?) or (sender_name=? and receiver_name=?) order by create_date desc;", new String[]{sender, receiver, receiver, sender});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            retEntity = new ChatEntity(cursor.getString(0), "aaa", "bbb", sender, receiver, cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
        }
        cursor.close();

        return retEntity;
    }

    /**
     * Counts unread rows where contact is on either side, so two unread messages from the contact
     * and one unread message to it give 3; returns 0 when the database is unavailable.
     */
    private int getContactNoReadFromDB(String contact) {
        int unreadCount = 0;

        if (contact == null) return 0;
        if (DiskUtil.getDatabaseHelper() == null) return 0;

        SQLiteDatabase readDB = DiskUtil.getDatabaseHelper().getReadDB();
        if (readDB == null) return 0;
        Cursor cursor = readDB.rawQuery("select count(0) from ofChatHistory where (sender_name = ? or receiver_name = ?) and is_read = 0;", new String[]{contact, contact});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            unreadCount = cursor.getInt(0);
        }
        cursor.close();

        return unreadCount;
    }

    /**
     * Marks as read only the messages whose sender is contact; unread messages the contact
     * received keep is_read = 0.
     */
    private void setAllMessageRead(String contact) {
        if (contact == null) return;
        if (DiskUtil.getDatabaseHelper() == null) return;
        SQLiteDatabase writeDB = DiskUtil.getDatabaseHelper().getWriteDB();
        if (writeDB == null) return;
        System.out.println("++++++++Change noread:" + contact);
        writeDB.execSQL("UPDATE ofChatHistory SET is_read=1 WHERE sender_name = ? and is_read=0;", new Object[]{contact});
    }

    /**
     * 取作业表中相应id的所有记录信息
     *
     * @param homeworkID 作业id
     */
    public void getAllFeedbackByHomeworkID(Context context, String homeworkID, Utils.MyCallBack myCallBack) {
        if (context == null) return;
        // A null or empty id returns with no callback, as does a null context or callback.
        if (homeworkID == null || homeworkID.length() == 0) return;
        if (myCallBack == null) return;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        if (databaseHelper == null) return;
        SQLiteDatabase readDB = databaseHelper.getReadableDatabase();
        if (readDB == null) return;
        Cursor c = readDB.rawQuery(
                "select date, " +
                        "       feedback_content, " +
                        "       homework_id " +
                        "  from newhomeworkFeedback " +
                        " where homework_id=?" +
                        " order by date;", new String[]{homeworkID});
        // moveToFirst on an empty cursor leaves it after the last row, so the loop below then adds
        // nothing.
        c.moveToFirst();

        List<HashMap<String, String>> feedbackContentList = new ArrayList<HashMap<String, String>>();
        while (!c.isAfterLast()) {
            HashMap<String, String> feedbackContentItem = new HashMap<String, String>();
            feedbackContentItem.put("date", c.getString(0));
            feedbackContentItem.put("feedback_content", c.getString(1));
            c.getInt(2);

            feedbackContentList.add(feedbackContentItem);

            c.moveToNext();
        }
        c.close();
        if (myCallBack != null) myCallBack.resultMapList(0, feedbackContentList);
        if (readDB != null) readDB.close();
    }

    /**
     * 取考勤表中指定日期的所有记录信息
     *
     * @param date 日期(yyyy-MM-dd)
     */
    public void getAllAttendanceByDate(Context context, String date, Utils.MyCallBack myCallBack) {
        if (context == null) return;
        if (date == null) return;
        if (myCallBack == null) return;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        if (databaseHelper == null) return;
        SQLiteDatabase readDB = databaseHelper.getReadableDatabase();
        if (readDB == null) return;
        // strftime reduces each stored date to its day before comparing, so a stored value with a
        // time of day still matches an argument holding just that day, while an argument that
        // includes a time matches nothing; stored values SQLite cannot parse give null and never
        // match.
        Cursor c = readDB.rawQuery(
                "select image_path, " +
                        "       content, " +
                        "       date " +
                        "  from attendance " +
                        " where strftime('%Y-%m-%d', date)==?" +
                        " order by date;", new String[]{date});
        c.moveToFirst();

        List<HashMap<String, String>> attendanceContentList = new ArrayList<HashMap<String, String>>();
        while (!c.isAfterLast()) {
            String attendanceImage = c.getString(0);
            String attendanceContent = c.getString(1);
            String attendanceDate = c.getString(2);

            HashMap<String, String> attendanceItem = new HashMap<String, String>();
            attendanceItem.put("image_path", attendanceImage);
            attendanceItem.put("content", attendanceContent);
            attendanceItem.put("date", attendanceDate);

            attendanceContentList.add(attendanceItem);

            c.moveToNext();
        }
        c.close();
        if (readDB != null) readDB.close();

        if (myCallBack != null) myCallBack.resultMapList(0, attendanceContentList);
    }

    /**
     * 根据作业表中相应id的记录，将所保留的图片信息存入本地库的作业表中
     *
     * @param homeworkID 作业id
     * @param imagePath  所保留的图片路径
     * @return 是否存储成功
     */
    public boolean saveHomeworkImageByHomeworkID(Context context, String homeworkID, String imagePath) {
        if (context == null) return false;
        if (homeworkID == null) return false;
        if (imagePath == null) return false;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        if (databaseHelper == null) return false;
        SQLiteDatabase writableDB = databaseHelper.getWritableDatabase();
        if (writableDB != null)
            writableDB.execSQL("UPDATE newhomework SET image_path=? WHERE homework_id=?;", new Object[]{imagePath, homeworkID});
        writableDB.close();
        return true;
    }

    /**
     * 取作业表中相应id的记录中，保存的图片信息
     *
     * @param homeworkID 作业id
     * @return 作业中的图片路径
     */
    public String getHomeworkImageByHomeworkID(Context context, String homeworkID) {
        if (context == null) return null;
        if (homeworkID == null) return null;
        String homeworkImage = null;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        if (databaseHelper == null) return null;
        SQLiteDatabase readDB = databaseHelper.getReadableDatabase();
        if (readDB == null) return null;

        Cursor c = readDB.rawQuery(
                "select image_path " +
                        "  from newhomework " +
                        " where homework_id=?" +
                        " order by date;", new String[]{homeworkID});
        c.moveToFirst();
        if (!c.isAfterLast()) homeworkImage = c.getString(0);
        c.close();
        if (readDB != null) readDB.close();

        return homeworkImage;
    }

    /**
     * 清理指定的表中的旧的记录信息
     *
     * @param tableName 表名
     * @param dayCount  时间(天)
     */
    public void clearOldRecordByDays(Context context, String tableName, int dayCount) {
        if (context == null) return;
        if (tableName == null || tableName.length() == 0) return;
        if (dayCount < 0) return;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        if (databaseHelper == null) return;
        SQLiteDatabase writableDB = databaseHelper.getWritableDatabase();
        if (writableDB != null)
            writableDB.execSQL("delete from " + tableName + " where date <= datetime('now','-" + dayCount + " day');");
        writableDB.close();
    }

    /**
     * Same cutoff rule as clearOldRecordByDays, applied to ofChatHistory through its create_date
     * column.
     */
    public void clearOldChatRecordByDays(Context context, int dayCount) {
        if (context == null) return;
        if (dayCount < 0) return;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        if (databaseHelper == null) return;
        SQLiteDatabase writableDB = databaseHelper.getWritableDatabase();
        if (writableDB != null)
            writableDB.execSQL("delete from ofChatHistory where create_date <= datetime('now','-" + dayCount + " day');");
        writableDB.close();
    }

    /**
     * The local table that stores records of a pushed type, or null for a type that is not
     * stored.
     */
    private static String getRecordTableName(String type) {
        // Each comparison calls equals on the constant, so a null type falls through every check
        // and gets null; the info and message types share the interactive table.
        if (Config.BroadcastTypeAttendance.equals(type)) return Config.AttendanceTableName;
        if (Config.HomeworkType.equals(type)) return Config.HomewokTableName;
        if (Config.ScoreType.equals(type)) return Config.ScoreTableName;
        if (Config.InfoType.equals(type) || Config.HTTP.MESSAGE.equals(type)) return Config.InteractiveTableName;
        return null;
    }

    /**
     * Whether a pushed record of this type is already stored under its server id; a type that is
     * not stored counts as present, so it is never added.
     */
    public boolean isAlreadyExistsByID(Context context, String type, String id) {
        String tableName = getRecordTableName(type);
        if (context == null || tableName == null) return true;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        SQLiteDatabase readDB = databaseHelper.getReadableDatabase();
        Cursor c = readDB.rawQuery("select count(0) from " + tableName + " where id=?;", new String[]{id});
        c.moveToFirst();
        // A count query returns one row, so the first column is read without checking for an empty
        // cursor.
        boolean exists = c.getInt(0) > 0;
        c.close();
        readDB.close();
        return exists;
    }

    /**
     * Stores a pushed record under its server id in the table of its type, in the columns the
     * list adapters read: attendance content is "name date time", homework and score content the
     * JSON their adapters parse, dates "yyyy-MM-dd HH:mm:ss" as sent; a homework record's feedback
     * goes to the feedback table as well.
     */
    public void addRecord(Context context, JSONObject record, String type) throws JSONException {
        String tableName = getRecordTableName(type);
        if (context == null || tableName == null) return;
        // getString throws JSONException when id or date is absent, before any database work; a
        // missing name becomes an empty string.
        String id = record.getString(Config.HTTP.ID);
        String date = record.getString(Config.HTTP.DATE);
        String name = record.optString(Config.HTTP.NAME);
        String sql;
        Object[] args;
        if (Config.AttendanceTableName.equals(tableName)) {
            sql = "INSERT INTO attendance (id,image_path,content,date,isread,name,toschoolway,checkarea) VALUES (?,?,?,?,0,?,?,?);";
            // Attendance content joins name and date with a space, the date carrying day and time;
            // the image path falls back to Config.AttendanceNoImage, the two flags default to 0
            // and isread starts at 0.
            args = new Object[]{id, record.optString(Config.AttendanceImagePath, Config.AttendanceNoImage), name + " " + date, date,
                    name, record.optInt(Config.AttendanceToSchoolWay), record.optInt(Config.AttendanceCheckArea)};
        } else if (Config.HomewokTableName.equals(tableName)) {
            // Homework content is a JSON object of sender, subject and the detail array;
            // getJSONArray throws if the detail is missing or not an array, so nothing is stored
            // then.
            JSONObject content = new JSONObject();
            content.put(Config.HTTP.HomeworkSender, record.optString(Config.HTTP.HomeworkSender));
            content.put(Config.HTTP.HomeworkSubject, record.optString(Config.HTTP.HomeworkSubject));
            content.put(Config.HTTP.HomeworkDetail, record.getJSONArray(Config.HTTP.HomeworkDetail));
            sql = "INSERT INTO newhomework (id,date,name,content,type,homework_id,is_homework) VALUES (?,?,?,?,?,?,?);";
            // Integer.parseInt(id) is evaluated as the fallback for every homework record, even
            // one carrying its own homework id, so a homework record's server id must be int text
            // or NumberFormatException is thrown before the insert.
            args = new Object[]{id, date, name, content.toString(), record.optString(Config.HTTP.HomeworkSubject),
                    record.optInt(Config.HTTP.HomeworkID, Integer.parseInt(id)), record.optInt(Config.HTTP.IsHomework)};
        } else if (Config.ScoreTableName.equals(tableName)) {
            JSONObject content = new JSONObject();
            content.put(Config.ExamScoreSender, record.optString(Config.ExamScoreSender));
            content.put(Config.ExamScoreTitle, record.optString(Config.ExamScoreTitle));
            content.put(Config.ExamScoreSubject, record.optString(Config.ExamScoreSubject));
            content.put(Config.ExamScoreValue, record.optString(Config.ExamScoreValue));
            sql = "INSERT INTO score (id,name,date,content) VALUES (?,?,?,?);";
            args = new Object[]{id, name, date, content.toString()};
        } else {
            sql = "INSERT INTO newinteractive (id,sender,name,receiver,date,content,title) VALUES (?,?,?,?,?,?,?);";
            args = new Object[]{id, record.optString(Config.HTTP.Sender), name, record.optString(Config.MessageReceiver), date,
                    record.optString(Config.HTTP.CONTENT), record.optString(Config.HTTP.TITLE)};
        }
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "newdatabase.db");
        SQLiteDatabase writableDB = databaseHelper.getWritableDatabase();
        // The record row is written before the optional feedback row, as separate statements with
        // no transaction around them.
        writableDB.execSQL(sql, args);
        // a homework record with the guardian's feedback also stores it under the homework's id,
        // args[5]
        if (Config.HomewokTableName.equals(tableName) && record.has(Config.HomeworkFeedback))
            writableDB.execSQL("INSERT INTO " + Config.HomeworkFeedbackTableName + " (" + Config.HomeworkID + ",date,"
                    + Config.HomeworkFeedback + ") VALUES (?,?,?);", new Object[]{args[5], date, record.getString(Config.HomeworkFeedback)});
        writableDB.close();
    }
}
