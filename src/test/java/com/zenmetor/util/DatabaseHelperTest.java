/*
 * Checks DatabaseHelper's schema. One test upgrades a database created at version 100, which has
 * only its early tables, and expects every later table to exist afterwards. The other shows that
 * an attendance row inserted without a read flag is counted as unread.
 */
package com.zenmetor.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenmetor.coreService.AppHost;

import org.junit.Test;

public class DatabaseHelperTest extends AppHost {

    /**
     * Counts sqlite_master entries of type table with that name, so the result is 1 if the table
     * exists and 0 if not.
     */
    static int tables(SQLiteDatabase db, String name) {
        Cursor c = db.rawQuery("select count(0) from sqlite_master where type='table' and name=?", new String[]{name});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void anInstallOnVersion100GetsEveryLaterTable() {
        // version 100 already had the attendance and score tables
        SQLiteOpenHelper installed = new SQLiteOpenHelper(app, "upgrade.db", null, 100) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE attendance (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, image_path VARCHAR(260), "
                        + "content VARCHAR(512), date DATETIME, isread INTEGER, name varchar(100), toschoolway INTEGER, checkarea INTEGER)");
                db.execSQL(Config.CreateScoreTableSQL);
            }

            // Never called here, because the file is created new at version 100.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening for writing is what runs onCreate; closing releases the file for the next
        // helper.
        installed.getWritableDatabase();
        installed.close();

        SQLiteDatabase db = new DatabaseHelper(app, "upgrade.db").getWritableDatabase();
        for (String table : new String[]{"newhomework", "newinteractive", "ofChatHistory", "newhomeworkFeedback"}) {
            // The table name is used as the failure message, so a failure names the table that is
            // missing.
            assertEquals(table, 1, tables(db, table));
        }
        db.close();
    }

    @Test
    public void anAttendanceRowStoredWithoutReadFlagIsUnread() {
        SQLiteDatabase db = new DatabaseHelper(app, Config.DatabaseName).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("content", "赵小刚 2026-12-01 07:40:00");
        row.put("date", "2026-12-01 07:40:00");
        db.insert("attendance", null, row);
        // The row never set isread, so counting isread = 0 shows the column defaults to 0 and not
        // to null.
        Cursor c = db.rawQuery("select count(0) from attendance where isread = 0", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }
}
