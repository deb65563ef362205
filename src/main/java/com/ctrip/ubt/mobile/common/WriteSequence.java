/*
 * Keeps a session id and three counters in one file of five longs, read and rewritten under a file
 * lock on each call so several processes share the same sequence. sequenceFileInit must run first
 * to open the file; before that, or after sequenceFileClose, advance works only on the in-memory
 * copy. Each create method goes through advance, which reloads all five slots, bumps one and
 * writes all five back. When a new session starts, advance also pushes the new id into the config
 * as UBT_SID.
 */
package com.ctrip.ubt.mobile.common;

import android.content.Context;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Session id and sequence counters, kept in a small file (locked while read and written) so they
 * go on across launches and processes. A session ends after 30 minutes without a record.
 */
public class WriteSequence {
    private static final String TAG = "UBTMobileAgent-WriteSequence";
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;
    // slots of the file, one long each
    private static final int SID = 0, LAST_ACTION = 1, MSG = 2, MONITOR = 3, HYBRID = 4;
    /**
     * In-memory copy of the five slots, shared by all callers under the class lock; it is
     * overwritten from the file on each call once the file holds a full record.
     */
    private static final long[] values = new long[5];
    private static RandomAccessFile file;

    public static synchronized void sequenceFileInit(Context context) {
        try {
            if (file == null) {
                file = new RandomAccessFile(new File(context.getFilesDir(), "analytics_sequence"), "rw");
            }
        } catch (IOException e) {
            LogCatUtil.e(TAG, e.getMessage(), e);
        }
    }

    public static synchronized void sequenceFileClose() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            LogCatUtil.e(TAG, e.getMessage(), e);
        }
        file = null;
    }

    /**
     * Returns the session id, starting a new session when the last one timed out.
     */
    public static long createSidSequenceNum() {
        return advance(SID);
    }

    public static long createMonitorSequenceNum() {
        return advance(MONITOR);
    }

    public static long createHybridSequenceNum() {
        return advance(HYBRID);
    }

    public static long createMsgSequenceNum() {
        return advance(MSG);
    }

    public static synchronized long getSessionId() {
        return values[SID];
    }

    private static synchronized long advance(int slot) {
        FileLock lock = null;
        boolean newSession = false;
        try {
            if (file != null) {
                lock = file.getChannel().lock();
                // A full record is 5 slots of 8 bytes, 40 bytes; a shorter file, such as one just
                // created, is not read, and the in-memory values are written over it below.
                if (file.length() >= values.length * 8) {
                    file.seek(0);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = file.readLong();
                    }
                }
            }
            long now = System.currentTimeMillis();
            if (slot == SID) {
                // A zero id means no session has started yet. Example: with the last record at t
                // and this call at t + 1,800,001 ms, the gap is over the 1,800,000 ms limit, so
                // the id goes up by one and a new session begins.
                if (values[SID] == 0 || now - values[LAST_ACTION] > SESSION_TIMEOUT) {
                    values[SID]++;
                    newSession = true;
                }
                values[LAST_ACTION] = now;
                UBTMobileAgent.getInstance().lastActionTime = now;
            } else {
                values[slot]++;
            }
            if (file != null) {
                file.seek(0);
                for (long value : values) {
                    file.writeLong(value);
                }
            }
        } catch (IOException e) {
            LogCatUtil.e(TAG, e.getMessage(), e);
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    LogCatUtil.e(TAG, e.getMessage(), e);
                }
            }
        }
        // Runs after the file lock is released, so the config update never holds the file lock;
        // values[SID] already holds the new id here.
        if (newSession) {
            DispatcherContext.getInstance().updateConfig("UBT_SID", String.valueOf(values[SID]));
        }
        return values[slot];
    }
}
