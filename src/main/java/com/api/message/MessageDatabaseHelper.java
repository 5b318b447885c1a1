/*
 * SQLiteOpenHelper for the "_lucky_database" file at schema version 2, exposed through a static
 * field that init must set before getInstance returns anything other than null. A fresh install
 * gets both the message table and the search table from onCreate. A database upgraded from version
 * 1 gets only the search table from onUpgrade, and its existing message table is kept as it was.
 */
package com.api.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageDatabaseHelper extends SQLiteOpenHelper {

    private static MessageDatabaseHelper instance;

    public static MessageDatabaseHelper getInstance() {
        return instance;
    }

    /**
     * Each call builds a new helper and replaces the shared one.
     */
    public static void init(Context context) {
        instance = new MessageDatabaseHelper(context);
    }

    MessageDatabaseHelper(Context context) {
        // Version 2 decides which callback runs: onCreate for a new file, onUpgrade when the file
        // on disk is at version 1.
        super(context, "_lucky_database", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, but MessageDao.insert always supplies it; MessageDao never writes
        // _extend.
        final String create =
                "create table tb_msg_1 ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "_status INTEGER,"
                        + "_extend TEXT,"
                        + "_create_at TEXT,"
                        + "_type INTEGER,"
                        + "_title TEXT,"
                        + "_content TEXT"
                        + ");";

        Log.i("DatabaseHelper", "Creating DataBase: " + create);
        db.execSQL(create);

        // add 'search' support
        db.execSQL("CREATE TABLE search(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "word TEXT NOT NULL," +
                "create_time INTEGER NOT NULL," +
                "UNIQUE (word)" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The guard stops this from running on a database that already has the search table, where
        // CREATE TABLE would fail because the table exists.
        if (oldVersion < 2) {
            // add 'search' support
            db.execSQL("CREATE TABLE search(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "word TEXT NOT NULL," +
                    "create_time INTEGER NOT NULL," +
                    "UNIQUE (word)" +
                    ");");
        }
    }
}
