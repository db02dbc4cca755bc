/*
 * Turns a range of database versions into asset directory paths and runs every SQL file listed
 * there against the given database. DBUtil calls executePendingMigrations during upgrade and
 * execSingleMigration for named scripts during creation. Read and execution errors are printed or
 * logged rather than thrown, so one bad script does not stop the scripts after it.
 */
package com.alrerel.android.persist.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alrerel.android.utils.LogUtils;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Runs SQL migration scripts from the assets' db/v_NN directories,
 * one statement per file.
 */
public class MigrationHelper {

    /**
     * Matches C-style block comments, including ones that span several lines; line comments are
     * left in the SQL.
     */
    private Pattern mCommentPattern = Pattern.compile("/\\*[^*]*\\*+(?:[^*/][^*]*\\*+)*/", Pattern.DOTALL);
    /**
     * Zero-pads the version to at least two digits; for example, 7 gives db/v_07 and 129 gives
     * db/v_129.
     */
    private static final String SQL_DIR_PATTERN = "db"+ File.separator+"v_%02d";
    private Context mContext;
    private AssetManager mAssetManager;

    public MigrationHelper(Context c){
        mContext = c;
        mAssetManager = mContext.getAssets();
    }

    public void executePendingMigrations(SQLiteDatabase database, int oldVersion, int currentVersion) {
        // The stored version is excluded and the target version included; if oldVersion is at
        // least currentVersion, no directory is visited.
        for(int version = oldVersion+1; version <= currentVersion; version++) {
            String directory = String.format(SQL_DIR_PATTERN, version);
            execMigrateDirectory(database, directory);
        }
    }

    /**
     * Returns an empty string when the asset cannot be opened or read; execSingleMigration treats
     * that as nothing to run.
     */
    private String readFileContent(String file) {
        String temp = "";
        try (InputStreamReader inputreader = new InputStreamReader(mAssetManager.open(file), "UTF-8")) {
            temp = CharStreams.toString(inputreader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return temp;
    }

    private String removeComments(String data) {
        // Removes block comments, then whitespace at the start of each line, then trims the ends.
        return mCommentPattern.matcher(data).replaceAll("").replaceAll("(?m)^\\s+","").trim();
    }

    public void execSingleMigration(SQLiteDatabase database, String file) {
        String sql = readFileContent(file);
        // Do we really have anything meaningful ?
        if (!TextUtils.isEmpty(sql)) {
            sql = removeComments(sql);
            try {
                // Any Throwable from the statement is printed and swallowed, so callers cannot
                // tell if the script ran.
                database.execSQL(sql);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    public void execMigrateDirectory(SQLiteDatabase database, String directory) {
        try {
            // An IOException while listing the directory is logged, and that version's scripts are
            // skipped.
            String[] fileNames = mAssetManager.list(directory);
            String file = null;
            // Files run in the order the listing returns them, each through execSingleMigration,
            // so one that fails does not stop the rest.
            for (String fileName : fileNames) {
                file = directory + File.separator + fileName;
                execSingleMigration(database, file);
            }
        } catch (IOException e) {
            LogUtils.crashlyticsLog(e);
            e.printStackTrace();
        }
    }

}
