// Replacement for the channels library (not served): where Socket writes its log lines.
package channels;

import java.util.logging.Level;

public abstract class Logger {
    protected final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public abstract void log(Level level, String msg);

    public abstract void log(Level level, String msg, Object param1);
}
