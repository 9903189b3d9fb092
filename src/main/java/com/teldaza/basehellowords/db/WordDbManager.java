package com.teldaza.basehellowords.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.pojo.WordItem;

/**
 * The new-word book: one row a user's word of a book, flag 1 while the word is in the book and
 * 0 once it is taken out.
 */
public class WordDbManager {
    private static final String DB_NAME = "words.db";
    private static final String CREATE_NEW_WORD = "CREATE TABLE new_word ("
            + "uid TEXT NOT NULL, wid TEXT NOT NULL, bid TEXT NOT NULL, cpid TEXT, time TEXT, flag INTEGER NOT NULL,"
            + " PRIMARY KEY (uid, wid, bid))";
    private static final String WHERE_WORD = "uid = ? AND wid = ? AND bid = ?";

    private final SQLiteOpenHelper helper = new SQLiteOpenHelper(MyApplication.getInstance(), DB_NAME, null, 1) {
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_NEW_WORD);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    };

    /** Whether that user's word of that book is in the new-word book. */
    public boolean queryNewWordStatus(String uid, String wid, String bid) {
        Cursor cursor = helper.getReadableDatabase().query("new_word", new String[]{"flag"}, WHERE_WORD,
                new String[]{uid, wid, bid}, null, null, null);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /** Flag 1 puts the word of the current book in the new-word book, 0 takes it out. */
    public void updateOrInsertNewWord(String uid, WordItem wordItem, String time, int flag) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String bid = WordPracticeActivity.bid;
        ContentValues values = new ContentValues();
        values.put("cpid", wordItem.getCpid());
        values.put("time", time);
        values.put("flag", flag);
        if (db.update("new_word", values, WHERE_WORD, new String[]{uid, wordItem.getWid(), bid}) == 0) {
            values.put("uid", uid);
            values.put("wid", wordItem.getWid());
            values.put("bid", bid);
            db.insert("new_word", null, values);
        }
    }
}
