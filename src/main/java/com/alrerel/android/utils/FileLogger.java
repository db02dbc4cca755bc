/*
 * Keeps one lazily created instance that resolves a log file path inside the .dev folder, while
 * logLine returns without writing anything.
 */
package com.alrerel.android.utils;

import java.io.File;

// Use this class to log the stuff when necessary
public class FileLogger {
    private static final String FILENAME = "logfile.logs";
    private static FileLogger logger;
    private static final boolean LOG_TO_FILE = false;
    private File file;

    private FileLogger(){
        String folderPAth = FileUtils.getDirectory(FileUtils.DEV);
        String filePath= folderPAth + File.separator + FILENAME;
        file = new File(filePath);
    }

    /**
     * The first call builds the instance, and its constructor creates the .dev folder through
     * FileUtils.getDirectory.
     */
    public static FileLogger getInstance() {
        if(logger == null)
            logger = new FileLogger();
        return logger;
    }

    public void logLine(String tag, String str) {
        // Do nothing here
        if(!LOG_TO_FILE)
            return;
    }
}
