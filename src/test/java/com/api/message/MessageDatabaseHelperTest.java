package com.api.message;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseHelperTest {

    @Test
    public void createsTheMessageAndSearchTablesAndKeepsSearchWordsUnique() {
        MessageDatabaseHelper.init(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = MessageDatabaseHelper.getInstance().getWritableDatabase();
        ContentValues msg = new ContentValues();
        msg.put("_title", "t");
        msg.put("_type", 1);
        db.insertOrThrow("tb_msg_1", null, msg);
        ContentValues word = new ContentValues();
        word.put("word", "phone");
        word.put("create_time", 1L);
        db.insertOrThrow("search", null, word);
        assertEquals(-1, db.insert("search", null, word));
        try (Cursor c = db.rawQuery("select count(*) from search", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void upgradeFromVersionOneAddsTheSearchTable() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table tb_msg_1 (_id INTEGER PRIMARY KEY AUTOINCREMENT, _title TEXT)");
        new MessageDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 2);
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name='search'", null)) {
            assertEquals(1, c.getCount());
        }
    }
}
