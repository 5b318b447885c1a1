/*
 * Reads and writes the tb_msg_1 message table. Every method gets its database from the
 * MessageDatabaseHelper singleton, so MessageDatabaseHelper.init must run first; otherwise
 * getInstance returns null and the call fails with a NullPointerException. Writes map Message
 * fields to underscore-prefixed columns. The Context parameters go unused here.
 */
package com.api.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.api.model.Message;

public class MessageDao {

    private static MessageDao instance = new MessageDao();

    public static MessageDao getInstance() {
        return instance;
    }

    /**
     * Stores message.id as _id, so inserting a message whose id is already in the table hits the
     * primary-key conflict and returns -1 instead of a new row id.
     */
    public long insert(Context context, Message message) {
        SQLiteDatabase db = MessageDatabaseHelper.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", message.id);
        cv.put("_type", message.notifyType);
        cv.put("_status", message.readFlag);
        cv.put("_create_at", message.createdAt);
        cv.put("_title", message.title);
        cv.put("_content", message.content);

        return db.insert("tb_msg_1", null, cv);
    }

    /**
     * Returns true only when at least one row matched the id.
     */
    public boolean deleteById(Context context, long id) {
        SQLiteDatabase db = MessageDatabaseHelper.getInstance().getWritableDatabase();
        return db.delete("tb_msg_1", "_id=" + id, null) > 0;
    }

    public boolean deleteByType(Context context, int type) {
        SQLiteDatabase db = MessageDatabaseHelper.getInstance().getWritableDatabase();
        return db.delete("tb_msg_1", "_type=?", new String[]{String.valueOf(type)}) > 0;
    }

    public void deleteAll(Context context) {
        SQLiteDatabase db = MessageDatabaseHelper.getInstance().getWritableDatabase();
        db.delete("tb_msg_1", null, null);
    }

    /**
     * Returns an open Cursor over every row with no ORDER BY, so row order is up to SQLite; the
     * caller must close the cursor.
     */
    public Cursor queryAll(Context context) {
        SQLiteDatabase db = MessageDatabaseHelper.getInstance().getReadableDatabase();
        return db.query("tb_msg_1", new String[]{"_id", "_status", "_type", "_title", "_content", "_create_at"}, null, null, null, null, null);
    }

    /**
     * Sets _status, the column insert fills from readFlag, to 1 in the database only; the Message
     * object passed in is not changed. Returns false when no row has that id.
     */
    public boolean markAsRead(Context context, Message message) {

        ContentValues cv = new ContentValues();
        cv.put("_status", 1);

        SQLiteDatabase db = MessageDatabaseHelper.getInstance().getWritableDatabase();
        return db.update("tb_msg_1", cv, "_id=" + message.id, null) > 0;
    }
}
