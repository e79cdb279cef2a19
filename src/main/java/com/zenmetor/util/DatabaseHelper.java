/*
 * Defines the SQLite schema for attendance, homework, score, interactive message, chat history and
 * homework feedback tables, and migrates older installs to it. SQLiteOpenHelper calls onCreate on
 * a fresh install and onUpgrade when the stored version is lower than DATABASE_VERSION. onCreate
 * builds the current schema in one go, while onUpgrade replays a step for each version passed.
 * getReadDB and getWriteDB open the database through the helper, and the shared date format gives
 * the text stored in DATETIME columns.
 */
package com.zenmetor.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * SQLite数据库的帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    /**
     * Bumping this value makes SQLiteOpenHelper call onUpgrade on existing installs; onUpgrade
     * runs the case of each version after the installed one, so a new version needs its own case
     * there.
     */
    public static int DATABASE_VERSION = 104;
    
    /**
     * 数据库初始化
     * @param context
     * @param name
     */
    public DatabaseHelper(Context context, String name){
        // DATABASE_VERSION is read when the helper is constructed, so SQLiteOpenHelper compares
        // the stored version against the value the field holds at that moment.
        super(context, name, null, DATABASE_VERSION);
    }
    
    /**
     * 创建数据库的语句
     */
    public void onCreate(SQLiteDatabase db){
        // isread: 0 not read, 1 read.
        db.execSQL("CREATE TABLE IF NOT EXISTS attendance("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + " image_path VARCHAR(260), content VARCHAR(512), "
                + " date DATETIME, isread INTEGER NOT NULL DEFAULT 0, "
                + "name varchar(100), toschoolway INTEGER, checkarea INTEGER);");

        // SQLite ignores the sizes in VARCHAR(n) and TEXT(n) and applies type affinity only, so
        // longer values are neither truncated nor rejected.
        db.execSQL("CREATE TABLE IF NOT EXISTS newhomework ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "date DATETIME not null, name VARCHAR( 256 ), content TEXT( 3000 ), type VARCHAR(64), "
                + "homework_id INTEGER, is_homework INTEGER, image_path VARCHAR(260));");

        // This score definition matches the one onUpgrade adds at versions 100 to 102, so fresh
        // and upgraded installs end up with the same columns.
        db.execSQL("CREATE TABLE score ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR( 256 ), date DATETIME NOT NULL, content TEXT( 3000 ));");
        
        // This newinteractive includes the name column; upgraded installs get that column only
        // from the version 104 step.
        db.execSQL("CREATE TABLE IF NOT EXISTS newinteractive ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sender VARCHAR( 200 ), name VARCHAR( 200 ), receiver VARCHAR(200), date DATETIME NOT NULL, content TEXT( 1000 ), "
                + "title TEXT(256));");
        // _id is the key column name that Android's CursorAdapter requires, unlike the id key of
        // the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS ofChatHistory("
        		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, school_name VARCHAR(255), grade_name VARCHAR(20), sender_name VARCHAR(30), "
        		+ "receiver_name VARCHAR(30), chat_content VARCHAR(30), create_date DATETIME, is_mine INTEGER, is_read INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS newhomeworkFeedback (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "homework_id INTEGER, date DATETIME NOT NULL, feedback_content TEXT(1000))");
    }

    /**
     * 数据库版本更新调用
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Each version's step runs in turn, so an install jumping from 100 straight to 104 also
        // gets score and the other tables added at 102.
        for (int version = oldVersion + 1; version <= newVersion; version++)
            switch (version) {
            // An install at version 99 runs this shared body twice, once for 100 and once for 101;
            // IF NOT EXISTS makes the second run change nothing.
            case 100:
            case 101:
                // A SQLiteException is printed and swallowed, so statements after the failing one
                // in this block are skipped, yet the upgrade completes and the new version is
                // recorded.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS score ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "name VARCHAR( 256 ), date DATETIME NOT NULL, content TEXT( 3000 ));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS newinteractive ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "sender VARCHAR( 200 ), receiver VARCHAR(200), date DATETIME NOT NULL, content TEXT( 1000 ), "
                            + "title TEXT(256));");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Step 102 re-issues every table that onCreate builds, each with IF NOT EXISTS, so
            // existing tables keep their rows and only missing ones are added; version 103 has no
            // case and changes nothing.
            case 102:
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS attendance("
                            + " id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + " image_path VARCHAR(260), content VARCHAR(512), "
                            + " date DATETIME, isread INTEGER NOT NULL DEFAULT 0, "
                            + "name varchar(100), toschoolway INTEGER, checkarea INTEGER);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS newhomework ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "date DATETIME not null, name VARCHAR( 256 ), content TEXT( 3000 ), type VARCHAR(64), "
                            + "homework_id INTEGER, is_homework INTEGER, image_path VARCHAR(260));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS score ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "name VARCHAR( 256 ), date DATETIME NOT NULL, content TEXT( 3000 ));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS newinteractive ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "sender VARCHAR( 200 ), receiver VARCHAR(200), date DATETIME NOT NULL, content TEXT( 1000 ), "
                            + "title TEXT(256));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS ofChatHistory("
                    		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, school_name VARCHAR(255), grade_name VARCHAR(20), sender_name VARCHAR(30), "
                    		+ "receiver_name VARCHAR(30), chat_content VARCHAR(30), create_date DATETIME, is_mine INTEGER, is_read INTEGER);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS newhomeworkFeedback (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "homework_id INTEGER, date DATETIME NOT NULL, feedback_content TEXT(1000))");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
                // Dropping and recreating newinteractive adds the name column but discards every
                // row already stored in that table; the other tables are untouched.
                case 104:
                try {
                    db.execSQL("DROP TABLE IF EXISTS newinteractive;");
                    db.execSQL("CREATE TABLE IF NOT EXISTS newinteractive ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "sender VARCHAR( 200 ), name VARCHAR( 200 ), receiver VARCHAR(200), date DATETIME NOT NULL, content TEXT( 1000 ), "
                            + "title TEXT(256));");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both accessors are synchronized on this helper, so concurrent callers open the database one
     * at a time.
     */
    public synchronized SQLiteDatabase getReadDB(){
        return getReadableDatabase();
    }
    public synchronized SQLiteDatabase getWriteDB(){
        return getWritableDatabase();
    }

    /**
     * convert java date to string
     */
    public static SimpleDateFormat sqlitDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
}
