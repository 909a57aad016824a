/*
 * Keeps scores and events in a local SQLite database so they can be held while they cannot be
 * posted and read back later. onCreate builds one table for scores and one for events, and
 * onUpgrade drops and rebuilds both. The insert, read, count, lookup and delete methods all work
 * on a SQLiteDatabase handle that the caller opens from this helper. The insert and delete methods
 * close the handle they are given, so a caller must open a new one before any further call. The
 * read, count and lookup methods leave it open.
 */
package com.opera.ognsdk.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.opera.ognsdk.common.Score;

import java.util.ArrayList;
import java.util.List;

public class ScoreDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "scoreDb";
    private static final String TABLE_SCORES = "scoresTable";
    private static final String TABLE_EVENTS = "eventsTable";
    /**
     * Raising this number makes onUpgrade run, which drops both tables and every stored score and
     * event with them.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * This column is declared INTEGER PRIMARY KEY, so it is an alias of SQLite's rowid, and the
     * rowid values used by the lookup and delete methods are these ids.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_LABEL = "applabel";
    private static final String KEY_SCORE = "score";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_LEVELCLEARED = "levelcleared";
    private static final String KEY_EVENT = "event";
    private static final String TIMESTAMP = "timestamp";

    public ScoreDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The score goes into a TEXT column and level cleared into an INTEGER column holding 1 or
        // 0; getScores converts both back.
        String CREATE_SCORES_TABLE = "CREATE TABLE "
                + TABLE_SCORES + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_LABEL + " TEXT," + KEY_SCORE + " TEXT,"
                + KEY_LEVEL + " INTEGER," + KEY_LEVELCLEARED + " INTEGER,"
                + TIMESTAMP + " TEXT" +")";


        String CREATE_EVENTS_TABLE = "CREATE TABLE "
                + TABLE_EVENTS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_EVENT + " TEXT," + TIMESTAMP + " TEXT" +")";


        db.execSQL(CREATE_SCORES_TABLE);
        db.execSQL(CREATE_EVENTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCORES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);

        // Create tables again
        onCreate(db);
    }

    /**
     * A null level is stored as NULL. levelCleared is stored as 1 only when it is non-null and
     * true, and as 0 otherwise. The score is written as text, so 1500 is stored as "1500".
     */
    void insertScore(SQLiteDatabase db, Score score, final Integer level, final Boolean
            levelCleared, String timeStamp) {
        ContentValues values = new ContentValues();
        int clearedValue = 0;

        // levelCleared is null for scores sent without level
        if (levelCleared != null && levelCleared){
            clearedValue = 1;
        }


        values.put(KEY_LABEL, score.getLabel());
        values.put(KEY_SCORE, score.getScore().toString());
        values.put(KEY_LEVEL, level);
        values.put(KEY_LEVELCLEARED, clearedValue);
        values.put(TIMESTAMP, timeStamp);

        // insert the row
        db.insert(TABLE_SCORES, null, values);
        // Close database connection
        db.close();

    }

    /**
     * Writes one event name with its timestamp and then closes the handle, as insertScore does.
     */
    void insertEvent(SQLiteDatabase db, String event, String timeStamp) {
        ContentValues values = new ContentValues();

        values.put(KEY_EVENT, event);
        values.put(TIMESTAMP, timeStamp);

        // insert the row
        db.insert(TABLE_EVENTS, null, values);
        // Close database connection
        db.close();

    }

    /**
     * Reads every row of the scores table, in the order the query returns them, into StoredScore
     * objects; an empty table gives an empty list. The score text is read back with getLong, so
     * "1500" becomes 1500. A stored 1 in the level-cleared column becomes true and any other value
     * becomes false.
     */
    public List<StoredScore> getScores(SQLiteDatabase db) {

        List<StoredScore> scoresList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SCORES;


        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                StoredScore scoreObj = new StoredScore();

                scoreObj.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LABEL)));
                scoreObj.setScore(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SCORE)));
                scoreObj.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LEVEL)));
                final int clearedValue = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LEVELCLEARED));
                if (clearedValue == 1) {
                    scoreObj.setLevelCleared(true);
                } else {
                    scoreObj.setLevelCleared(false);
                }
                scoreObj.setTimestamp(cursor.getString(cursor.getColumnIndexOrThrow(TIMESTAMP)));
                // Adding score to list
                scoresList.add(scoreObj);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return score list
        return scoresList;
    }

    /**
     * Follows the same pattern as getScores for the events table: each row's event name and
     * timestamp go into a PostEvent, and both values are also written to the info log.
     */
    public List<PostEvent> getEvents(SQLiteDatabase db) {

        List<PostEvent> eventList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_EVENTS;


        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PostEvent eventObj = new PostEvent();
                Log.i("SqlDatabaseHelper", "Event details from Db: " + cursor.getString(cursor.getColumnIndexOrThrow(KEY_EVENT)));
                Log.i("SqlDatabaseHelper", "Event details 1 from Db: " + cursor.getString(cursor.getColumnIndexOrThrow(TIMESTAMP)));
                eventObj.setEventName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EVENT)));
                eventObj.setTimeStamp(cursor.getString(cursor.getColumnIndexOrThrow(TIMESTAMP)));
                // Adding event to list
                eventList.add(eventObj);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return event list
        return eventList;
    }

    /**
     * Counts rows by fetching the whole table and reading the cursor size rather than running a
     * COUNT query; an empty table gives 0.
     */
    public int countScores(SQLiteDatabase db) {
        String countQuery = "SELECT  * FROM " + TABLE_SCORES;
        Cursor cursor = db.rawQuery(countQuery, null);

        final int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public int countEvents(SQLiteDatabase db) {
        String countQuery = "SELECT  * FROM " + TABLE_EVENTS;
        Cursor cursor = db.rawQuery(countQuery, null);

        final int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Returns the rowid of the first score row whose timestamp and score text both equal the
     * arguments. It returns -1 when either argument is null or no row matches. The score must be
     * passed in the text form insertScore wrote, for example "1500", and the long rowid is
     * narrowed to int.
     */
    public int findScoreRowId(SQLiteDatabase db, String time, String score) {
        String rowIdQuery = "SELECT rowid, * FROM " + TABLE_SCORES + " WHERE  " + TIMESTAMP
                + " = ? AND " + KEY_SCORE + " = ? limit 1";
        int lastId = -1;

        // a null value matches no row
        if (time == null || score == null) {
            return lastId;
        }

        Cursor cursor = db.rawQuery(rowIdQuery, new String[] { time, score });

        if (cursor != null && cursor.moveToFirst()) {
            lastId = (int) cursor.getLong(0); // column 0 is the rowid
        }
        cursor.close();

        return lastId;
    }

    /**
     * Looks up an event row by timestamp alone and returns its rowid. It returns -1 when time is
     * null or no row has that timestamp, and when several rows share a timestamp only the first
     * one returned is used.
     */
    public int findEventRowId(SQLiteDatabase db, String time, String event) {
        String rowIdQuery = "SELECT rowid, * FROM " + TABLE_EVENTS + " WHERE  " + TIMESTAMP
                + " = ? limit 1";
        int lastId = -1;

        // a null value matches no row
        if (time == null) {
            return lastId;
        }

        Cursor cursor = db.rawQuery(rowIdQuery, new String[] { time });

        if (cursor != null && cursor.moveToFirst()) {
            lastId = (int) cursor.getLong(0); // column 0 is the rowid
        }
        cursor.close();

        return lastId;
    }


    /**
     * Deletes the score row whose rowid equals id and then closes the handle; an id of -1, or any
     * id with no row, deletes nothing.
     */
    public void deleteScore(SQLiteDatabase db, int id) {
        db.delete(TABLE_SCORES, "rowid = ?" ,
                new String[] { String.valueOf(id) });
        db.close(); // Closing database connection

    }

    public void deleteEvent(SQLiteDatabase db, int id) {
        db.delete(TABLE_EVENTS, "rowid = ?" ,
                new String[] { String.valueOf(id) });
        db.close(); // Closing database connection

    }


}
