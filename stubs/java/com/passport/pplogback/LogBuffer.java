// Stand-in for the maker's private PPLogback library: the in-process record of the app's log lines
// that PPLogback uploads. Our own code; fed by the slf4j binding in org.slf4j.impl.
package com.passport.pplogback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Keeps the most recent log lines of this process. */
public final class LogBuffer {

    private static final int MAX_LINES = 5000;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    private LogBuffer() {
    }

    public static synchronized void append(String line) {
        if (lines.size() == MAX_LINES)
            lines.removeFirst();
        lines.addLast(line);
    }

    static synchronized List<String> snapshot() {
        return new ArrayList<>(lines);
    }
}
