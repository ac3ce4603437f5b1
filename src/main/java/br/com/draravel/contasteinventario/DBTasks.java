/*
 * SQLite queue, one row per pending API call holding its act and encoded form fields. InserirTask
 * appends a row and listTasks reads every row oldest first. ApagarTask removes one row by id once
 * the call has gone through. A call that fails stays queued for the next pass.
 */
package br.com.draravel.contasteinventario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Calls to the API queued to be sent later by TasksWorker: the act and its form fields.
 */
public class DBTasks extends SQLiteOpenHelper {

    /**
     * A fixed file name gives one queue for every company; the company travels inside each row's
     * data.
     */
    public static final String DB = "Tasks.db";

    public DBTasks(Context context) {
        super(context, DB, null, 1);
    }

    public boolean InserirTask(String act, String data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("act", act);
        values.put("data", data);
        db.insert("Tasks", null, values);
        return true;
    }

    /**
     * Each queued task as {id, act, data}, oldest first.
     */
    public ArrayList<String[]> listTasks() {
        ArrayList<String[]> tasks = new ArrayList<String[]>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, act, data FROM Tasks ORDER BY id", null);
        while (cursor.moveToNext()) {
            // Columns are read by position in SELECT order; the id comes back as text because
            // ApagarTask takes it as a string.
            tasks.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        return tasks;
    }

    public boolean ApagarTask(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // An id with no row deletes nothing and still returns true.
        db.delete("Tasks", "id = ?", new String[]{id});
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id sets the send order that listTasks follows.
        db.execSQL("CREATE TABLE Tasks (id integer primary key autoincrement, act text, data text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
