/*
 * Keeps notes in the SQLite table "notes" of notes.db. insertNote writes a NoteUploader's fields
 * as a new row and returns its id. loadNotes reads every row back newest first and puts each row
 * id into noteType. deleteNote and deleteByType take that id back to remove the row, so noteType
 * is the only link between a loaded note and its row.
 */
package com.dorvino.neptu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvino.neptu.note.NoteUploader;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain notes kept on the phone while no device is connected. A note's row id is handed back as
 * its noteType, which the note screens use as the key to delete it.
 */
public class NoteDatabase extends SQLiteOpenHelper {

    /**
     * Table name shared by the create, insert, query and delete statements.
     */
    private static final String TABLE = "notes";

    public NoteDatabase(Context context) {
        // Database file notes.db at schema version 1; onCreate runs the first time the file is
        // opened with no table in it.
        super(context, "notes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names must match the strings used in insertNote and loadNotes;
        // getColumnIndexOrThrow throws if a read name is missing. AUTOINCREMENT keeps SQLite from
        // handing out an id again after its row is deleted.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT,"
                + " source_type INTEGER, summary TEXT, status INTEGER, sort_index INTEGER, last_sync_time INTEGER,"
                + " create_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Returns the new row id. */
    public long insertNote(NoteUploader note) {
        ContentValues values = new ContentValues();
        values.put("title", note.getTitle());
        values.put("content", note.getContent());
        values.put("source_type", note.getSourceType());
        values.put("summary", note.getSummary());
        values.put("status", note.getStatus());
        values.put("sort_index", note.getSortIndex());
        values.put("last_sync_time", note.getLastSyncTime());
        values.put("create_time", note.getCreateTime());
        // id is left out of the values so SQLite assigns it; insert returns -1 instead of an id
        // when the row cannot be written.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** All notes, newest first. */
    public List<NoteUploader> loadNotes() {
        List<NoteUploader> notes = new ArrayList<NoteUploader>();
        // A null column list selects every column; rows come back ordered by create_time, largest
        // first.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "create_time DESC");
        try {
            while (cursor.moveToNext()) {
                NoteUploader note = new NoteUploader();
                // The row id becomes noteType, which is the key deleteNote and deleteByType expect
                // back.
                note.setNoteType(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                note.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                note.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                note.setSourceType(cursor.getInt(cursor.getColumnIndexOrThrow("source_type")));
                note.setSummary(cursor.getString(cursor.getColumnIndexOrThrow("summary")));
                note.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                note.setSortIndex(cursor.getInt(cursor.getColumnIndexOrThrow("sort_index")));
                note.setLastSyncTime(cursor.getLong(cursor.getColumnIndexOrThrow("last_sync_time")));
                note.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow("create_time")));
                notes.add(note);
            }
        } finally {
            // Closing in finally frees the cursor even when a column lookup throws partway
            // through.
            cursor.close();
        }
        return notes;
    }

    /** Deletes the note whose row id is given (a note's noteType). */
    public void deleteNote(int id) {
        // The id is bound as a parameter; an id with no row deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /** The note detail screen's name for deleteNote. */
    public void deleteByType(int id) {
        deleteNote(id);
    }
}
