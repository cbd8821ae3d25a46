/*
 * Stores each message as a timestamped, level-tagged line in a bounded in-memory queue and also
 * forwards it to a java.util.logging Logger. dump and lines return snapshots of the queue. Only
 * queue access is synchronized; the logger call happens outside the lock.
 */
package com.gartarel.log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A small ring buffer of operation events, also written to the logger. */
public final class OperationLog {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Logger logger;
    private final int capacity;
    private final Deque<String> buffer = new ArrayDeque<>();

    public OperationLog(Logger logger, int capacity) {
        this.logger = logger;
        // Capacity never drops below 50, so a request for 10 still keeps 50 lines.
        this.capacity = Math.max(50, capacity);
    }

    public void info(String message) {
        record("INFO", message);
        logger.info(message);
    }

    public void warn(String message) {
        record("WARN", message);
        logger.warning(message);
    }

    public void error(String message) {
        record("ERROR", message);
        logger.severe(message);
    }

    public void error(String message, Throwable failure) {
        // The buffered line keeps only the exception's simple class name; the full stack trace
        // goes to the logger alone.
        record("ERROR", message + " (" + failure.getClass().getSimpleName() + ")");
        logger.log(Level.SEVERE, message, failure);
    }

    private synchronized void record(String level, String message) {
        buffer.addLast(LocalDateTime.now().format(STAMP) + " [" + level + "] " + message);
        // The oldest lines are evicted first once the size exceeds capacity.
        while (buffer.size() > capacity) {
            buffer.removeFirst();
        }
    }

    public synchronized String dump() {
        // Copying under the lock keeps concurrent record calls from changing the queue mid-join.
        return String.join("\n", new ArrayList<>(buffer));
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(buffer);
    }
}
