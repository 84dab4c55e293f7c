/*
 * Keeps poll choices per match in a local SQLite table. savePoll adds one row per call, with no
 * uniqueness check, so the same team can be stored more than once for a match. getTeams returns
 * every team stored for a match id, in cursor order.
 */
package com.renmerix.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class PollDatabaseHelper extends SQLiteOpenHelper {

    public PollDatabaseHelper(Context context) {
        // Database file name and schema version 1; raising the version runs onUpgrade, which drops
        // every saved poll.
        super(context, "MyDBName.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An "integer primary key" column aliases SQLite's rowid, so insert assigns id without it
        // being set in savePoll.
        db.execSQL(
                "create table polls(id integer primary key, match_id text,team text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS polls");
        onCreate(db);
    }

    public boolean savePoll(String matchId, String team){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("match_id", matchId);
        contentValues.put("team", team);

        // insert gives -1 when the row could not be written.
        return db.insert("polls",null,contentValues) != -1;
    }

    public ArrayList<String> getTeams(String matchId){

        ArrayList<String> teams = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // A null id matches no rows
        if (matchId == null) {
            return teams;
        }
        // The id is bound as a query argument, not joined into the SQL text.
        Cursor c = db.rawQuery("select * from polls where match_id=?", new String[]{matchId});

        // For an empty result moveToFirst fails and isAfterLast is true, so the loop adds nothing
        // and the list comes back empty.
        c.moveToFirst();
        while(!c.isAfterLast()){
            teams.add(c.getString(c.getColumnIndex("team")));
            c.moveToNext();
        }
        c.close();
        return teams;
    }

}
