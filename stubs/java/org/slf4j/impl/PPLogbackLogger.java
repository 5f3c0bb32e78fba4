// Stand-in for the logging backend that the maker's private PPLogback library brings: a logger that
// writes each line to logcat and to PPLogback's record of the app's log. Our own code.
package org.slf4j.impl;

import android.util.Log;

import com.passport.pplogback.LogBuffer;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Every level is enabled; a line reads "date time LEVEL [logger name] message". */
class PPLogbackLogger extends MarkerIgnoringBase {

    private final String tag;

    PPLogbackLogger(String name) {
        this.name = name;
        // logcat tag: the last part of the name, e.g. "SessionActivity" for "class a.b.SessionActivity"
        String last = name.substring(name.lastIndexOf('.') + 1);
        this.tag = last.length() > 23 ? last.substring(0, 23) : last;
    }

    private void log(int priority, String level, String message, Throwable throwable) {
        // Log.println refuses a null message, so a null is written as "null".
        String text = throwable != null ? message + "\n" + Log.getStackTraceString(throwable) : String.valueOf(message);
        Log.println(priority, tag, text);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        LogBuffer.append(time + " " + level + " [" + name + "] " + text);
    }

    private void format(int priority, String level, FormattingTuple tuple) {
        log(priority, level, tuple.getMessage(), tuple.getThrowable());
    }

    @Override public boolean isTraceEnabled() { return true; }
    @Override public void trace(String msg) { log(Log.VERBOSE, "TRACE", msg, null); }
    @Override public void trace(String format, Object arg) { format(Log.VERBOSE, "TRACE", MessageFormatter.format(format, arg)); }
    @Override public void trace(String format, Object arg1, Object arg2) { format(Log.VERBOSE, "TRACE", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void trace(String format, Object... arguments) { format(Log.VERBOSE, "TRACE", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void trace(String msg, Throwable t) { log(Log.VERBOSE, "TRACE", msg, t); }

    @Override public boolean isDebugEnabled() { return true; }
    @Override public void debug(String msg) { log(Log.DEBUG, "DEBUG", msg, null); }
    @Override public void debug(String format, Object arg) { format(Log.DEBUG, "DEBUG", MessageFormatter.format(format, arg)); }
    @Override public void debug(String format, Object arg1, Object arg2) { format(Log.DEBUG, "DEBUG", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void debug(String format, Object... arguments) { format(Log.DEBUG, "DEBUG", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void debug(String msg, Throwable t) { log(Log.DEBUG, "DEBUG", msg, t); }

    @Override public boolean isInfoEnabled() { return true; }
    @Override public void info(String msg) { log(Log.INFO, "INFO", msg, null); }
    @Override public void info(String format, Object arg) { format(Log.INFO, "INFO", MessageFormatter.format(format, arg)); }
    @Override public void info(String format, Object arg1, Object arg2) { format(Log.INFO, "INFO", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void info(String format, Object... arguments) { format(Log.INFO, "INFO", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void info(String msg, Throwable t) { log(Log.INFO, "INFO", msg, t); }

    @Override public boolean isWarnEnabled() { return true; }
    @Override public void warn(String msg) { log(Log.WARN, "WARN", msg, null); }
    @Override public void warn(String format, Object arg) { format(Log.WARN, "WARN", MessageFormatter.format(format, arg)); }
    @Override public void warn(String format, Object arg1, Object arg2) { format(Log.WARN, "WARN", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void warn(String format, Object... arguments) { format(Log.WARN, "WARN", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void warn(String msg, Throwable t) { log(Log.WARN, "WARN", msg, t); }

    @Override public boolean isErrorEnabled() { return true; }
    @Override public void error(String msg) { log(Log.ERROR, "ERROR", msg, null); }
    @Override public void error(String format, Object arg) { format(Log.ERROR, "ERROR", MessageFormatter.format(format, arg)); }
    @Override public void error(String format, Object arg1, Object arg2) { format(Log.ERROR, "ERROR", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void error(String format, Object... arguments) { format(Log.ERROR, "ERROR", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void error(String msg, Throwable t) { log(Log.ERROR, "ERROR", msg, t); }
}
