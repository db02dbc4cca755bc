/*
 * Reports conversations stored more than once as name/count entries. Two grouped queries run in
 * turn on the readable database, one keyed on the local uuid and one on the server uuid where it
 * is set, each ordered by descending count, and their rows are appended in that order. No rows
 * gives a single placeholder entry; otherwise a tappable entry tagged "duplicates" goes first.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.persist.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class DuplicateGroupsLoader extends StatDetailsProviderTask {

    private boolean shouldFix;

    public DuplicateGroupsLoader(Context context) {
        super(context);
    }

    public DuplicateGroupsLoader(Context context, boolean shouldFix) {
        this(context);
        this.shouldFix = shouldFix;
    }

    @Override
    public List<Entry> loadInBackground() {
        List<Entry> entries = new ArrayList<Entry>();
        String selectDuplicateGroupsSql = "SELECT uuid, convName, count(*) as count from conversations " +
                " group by uuid having count(*) > 1 AND isSecret = 0 order by count desc";
        String selectServerDuplicateGroupsSql =
                "SELECT serverConvUuid, convName, " +
                "count(*) as count from conversations where serverConvUuid is not null " +
                "group by serverConvUuid having count(*) > 1 order by count desc";
        String[] selection = {};
        SQLiteDatabase db = DBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectDuplicateGroupsSql, selection);

        while(cursor.moveToNext()) {
            // Column 1 is convName and column 2 the group's count turned into text, so three rows
            // named "Team" give an entry "Team" with "3".
            Entry entry = new Entry(cursor.getString(1), cursor.getInt(2)+"");
            entries.add(entry);
        }
        cursor.close();
        cursor = db.rawQuery(selectServerDuplicateGroupsSql, selection);
        while(cursor.moveToNext()) {
            Entry entry = new Entry(cursor.getString(1), cursor.getInt(2)+"");
            entries.add(entry);
        }
        cursor.close();

        if(entries.size() == 0){
            Entry entry = new Entry("No duplicate groups", "-");
            entries.add(entry);
        }else{
            Entry entry = new Entry("Fix Duplicates?", "Tap here");
            entry.setObject("duplicates");
            // Inserting at 0 shifts all duplicate rows down by one, leaving the tagged entry on
            // top.
            entries.add(0, entry);
        }

        return entries;
    }

}
