/*
 * Stores messages as SQLite rows holding type, code, priority, offer and expiry times, and the
 * SubPack's protobuf bytes. initDBManage must run once before getInstance returns non-null. Every
 * method is synchronized on the one instance, and each call gets the database from the helper,
 * which opens it again if closeDB closed it. save and delete each run in a single transaction,
 * load returns row ids so the caller can delete exactly the rows it read, and removeIfTimeout and
 * removeExcess trim the table.
 */
package com.ctrip.ubt.mobile.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages that could not be sent yet, in SQLite. The database reopens on use after closeDB.
 */
public class QueueStorageService {
    private static final String TAG = "UBTMobileAgent-QueueStorage";
    private static final Wire WIRE = new Wire();
    /**
     * Set once by initDBManage and null until then.
     */
    private static QueueStorageService instance;

    private final SQLiteOpenHelper helper;

    private QueueStorageService(Context appCtx) {
        // Database version 1; onUpgrade does nothing, so raising the version would leave the
        // existing table as it is.
        helper = new SQLiteOpenHelper(appCtx, "analytics_queue.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, code TEXT,"
                        + " priority INTEGER, offer_time INTEGER, expire_time INTEGER, data BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void initDBManage(Context appCtx) {
        if (instance == null) {
            instance = new QueueStorageService(appCtx);
        }
    }

    public static synchronized QueueStorageService getInstance() {
        return instance;
    }

    public synchronized void save(List<Message> msgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction commits the whole batch with a single write to disk instead of one per
        // insert; if a getter or toByteArray throws, no row of the batch is kept.
        db.beginTransaction();
        try {
            for (Message msg : msgs) {
                ContentValues values = new ContentValues();
                values.put("type", msg.getType());
                values.put("code", msg.getCode());
                values.put("priority", msg.getPriority());
                values.put("offer_time", msg.getOfferTime());
                values.put("expire_time", msg.getExpireTime());
                values.put("data", msg.getSubPack().toByteArray());
                db.insert("queue", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The unexpired messages of highest priority, oldest first, by row id.
     */
    public synchronized Map<Long, Message> load(int max) {
        Map<Long, Message> msgs = new LinkedHashMap<Long, Message>();
        // Rows that expired before now are skipped but left in place for removeIfTimeout. Order is
        // priority descending, then id ascending: rows (id 5, priority 99), (id 2, priority 0),
        // (id 7, priority 99) come back as 5, 7, 2, and max limits how many come back.
        Cursor cursor = helper.getWritableDatabase().query("queue",
                new String[]{"id", "type", "code", "priority", "offer_time", "expire_time", "data"},
                "expire_time >= ?", new String[]{String.valueOf(System.currentTimeMillis())},
                null, null, "priority DESC, id", String.valueOf(max));
        try {
            while (cursor.moveToNext()) {
                try {
                    SubPack subPack = WIRE.parseFrom(cursor.getBlob(6), SubPack.class);
                    Message msg = new Message(cursor.getString(1), cursor.getString(2), cursor.getShort(3),
                            cursor.getLong(4), subPack);
                    msg.setExpireTime(cursor.getLong(5));
                    msgs.put(cursor.getLong(0), msg);
                } catch (IOException e) {
                    // An unparsable row is logged and left out of the map, so its id is not
                    // returned and the row stays until it expires or is trimmed.
                    LogCatUtil.e(TAG, "unreadable stored message " + cursor.getLong(0), e);
                }
            }
        } finally {
            cursor.close();
        }
        return msgs;
    }

    public synchronized void delete(Collection<Long> ids) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.delete("queue", "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void removeIfTimeout(long nowMs) {
        // Strictly earlier than now, matching load, which still returns rows whose expire_time
        // equals now.
        int removed = helper.getWritableDatabase().delete("queue", "expire_time < ?", new String[]{String.valueOf(nowMs)});
        LogCatUtil.d(TAG, "removed " + removed + " expired messages");
    }

    /**
     * Keeps the max messages of highest priority, newest first, and deletes the others.
     */
    public synchronized void removeExcess(int max) {
        // Ids sort the opposite way to load, so within a priority the newest rows are kept.
        // Example: max 2 with rows 1, 2 and 3 all at priority 0 keeps 3 and 2 and deletes 1.
        helper.getWritableDatabase().execSQL("DELETE FROM queue WHERE id NOT IN"
                + " (SELECT id FROM queue ORDER BY priority DESC, id DESC LIMIT ?)", new Object[]{max});
    }

    public synchronized void closeDB() {
        helper.close();
    }
}
