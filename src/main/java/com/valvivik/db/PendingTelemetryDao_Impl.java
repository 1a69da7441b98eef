/*
 * Stores telemetry records in the pending_telemetry SQLite table and runs every read and write
 * through Room's coroutine helpers, so each suspend method hands its result back through the
 * Continuation. Writes run inside an explicit transaction, one-shot reads carry a
 * CancellationSignal, and the three Flow methods re-query the table whenever it changes. Records
 * move through a lifecycle the caller drives: inserted with synced = 0, fetched oldest first by
 * created_at, then marked synced, marked poisoned or given another attempt, and finally removed by
 * deleteSynced or purgeOldest. Most reads skip poisoned rows, but getUnsynced,
 * getUnsyncedCountFlow, getTotalDataSize and purgeOldest do not.
 */
package com.valvivik.db;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

import androidx.room.util.DBUtil;

public final class PendingTelemetryDao_Impl implements PendingTelemetryDao {
    /**
     * Shared by every method: all statements are compiled, and all transactions opened, against
     * this database.
     */
    private final RoomDatabase __db;
    /**
     * Reusable insert statement; the bind order in bind must match the column order in
     * createQuery.
     */
    private final EntityInsertionAdapter<PendingTelemetry> __insertionAdapterOfPendingTelemetry;
    /**
     * Statements Room compiles once and hands out through acquire and release; each acquire must
     * be paired with a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteSynced;
    private final SharedSQLiteStatement __preparedStmtOfPurgeOldest;

    public PendingTelemetryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPendingTelemetry = new EntityInsertionAdapter<PendingTelemetry>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid; OR IGNORE
                // skips a row that breaks a constraint, such as an existing id, without raising an
                // error.
                return "INSERT OR IGNORE INTO `pending_telemetry` (`id`,`session_uuid`,`itow`,`data_json`,`created_at`,`synced`,`attempt_count`,`is_poisoned`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PendingTelemetry entity) {
                // Indices 1 to 8 follow the placeholders in createQuery; synced and is_poisoned
                // are written as integers, and the queries below compare them against 0 and 1.
                statement.bindLong(1, entity.getId());
                // Strings are bound with no null branch, so sessionUuid and dataJson are expected
                // to be non-null.
                statement.bindString(2, entity.getSessionUuid());
                statement.bindLong(3, entity.getITow());
                statement.bindString(4, entity.getDataJson());
                statement.bindLong(5, entity.getCreatedAt());
                statement.bindLong(6, entity.getSynced());
                statement.bindLong(7, entity.getAttemptCount());
                statement.bindLong(8, entity.isPoisoned());
            }
        };
        this.__preparedStmtOfDeleteSynced = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM pending_telemetry WHERE synced = 1";
            }
        };
        this.__preparedStmtOfPurgeOldest = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Picks the oldest unsynced ids whatever their is_poisoned value. SQLite treats a
                // negative LIMIT as no limit, so a negative count removes every unsynced row, and
                // 0 removes none.
                return "DELETE FROM pending_telemetry WHERE id IN (SELECT id FROM pending_telemetry WHERE synced = 0 ORDER BY created_at ASC LIMIT ?)";
            }
        };
    }

    @Override
    public Object insert(final PendingTelemetry record, Continuation $completion) {
        // true routes the work to the database's transaction dispatcher; the transaction itself is
        // opened explicitly below.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PendingTelemetryDao_Impl.this.__db.beginTransaction();
                try {
                    // Returns the new rowid, or -1 when OR IGNORE skipped the row, never the id of
                    // the existing row.
                    long _result = PendingTelemetryDao_Impl.this.__insertionAdapterOfPendingTelemetry.insertAndReturnId(record);
                    // Without setTransactionSuccessful, endTransaction in the finally block rolls
                    // the insert back, which is what happens when the insert throws.
                    PendingTelemetryDao_Impl.this.__db.setTransactionSuccessful();
                    return Long.valueOf(_result);
                } finally {
                    PendingTelemetryDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertAll(final List<PendingTelemetry> records, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PendingTelemetryDao_Impl.this.__db.beginTransaction();
                try {
                    // All records go in under one transaction, so if one insert throws none are
                    // committed. Ignored conflicts do not abort the batch, and no ids are
                    // returned, so the caller cannot tell which rows were skipped.
                    PendingTelemetryDao_Impl.this.__insertionAdapterOfPendingTelemetry.insert(records);
                    PendingTelemetryDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PendingTelemetryDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnsynced(int limit, Continuation $completion) {
        // Unlike the batch queries, this one does not filter is_poisoned, so unsynced poisoned
        // rows come back too; a negative limit returns all of them.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pending_telemetry WHERE synced = 0 ORDER BY created_at ASC LIMIT ?", 1);
        _statement.bindLong(1, limit);
        // Passed to execute so that cancelling the calling coroutine can abort the running query.
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<PendingTelemetry>>() {
            @Override
            public List<PendingTelemetry> call() throws Exception {
                // Column indices are looked up once by name before the loop, so a missing column
                // fails with an exception before any row is read.
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfSessionUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "session_uuid");
                    int _cursorIndexOfItow = CursorUtil.getColumnIndexOrThrow(_cursor, "itow");
                    int _cursorIndexOfDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "data_json");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
                    int _cursorIndexOfIsPoisoned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_poisoned");
                    // Sized from the cursor's row count so the list does not have to grow while it
                    // is filled.
                    List<PendingTelemetry> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        PendingTelemetry _item = new PendingTelemetry(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfSessionUuid), _cursor.getLong(_cursorIndexOfItow), _cursor.getString(_cursorIndexOfDataJson), _cursor.getLong(_cursorIndexOfCreatedAt), _cursor.getInt(_cursorIndexOfSynced), _cursor.getInt(_cursorIndexOfAttemptCount), _cursor.getInt(_cursorIndexOfIsPoisoned));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the pooled query released even on error; a released
                    // query must not be reused, which is why each call acquires a fresh one.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnsyncedForSession(String sessionUuid, int limit, Continuation $completion) {
        // Same row mapping as getUnsynced, narrowed to one session and excluding poisoned rows;
        // the line breaks and spaces in the SQL have no effect.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM pending_telemetry \n        WHERE session_uuid = ? \n          AND synced = 0 \n          AND is_poisoned = 0\n        ORDER BY created_at ASC \n        LIMIT ?\n    ", 2);
        _statement.bindString(1, sessionUuid);
        _statement.bindLong(2, limit);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<PendingTelemetry>>() {
            @Override
            public List<PendingTelemetry> call() throws Exception {
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfSessionUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "session_uuid");
                    int _cursorIndexOfItow = CursorUtil.getColumnIndexOrThrow(_cursor, "itow");
                    int _cursorIndexOfDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "data_json");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
                    int _cursorIndexOfIsPoisoned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_poisoned");
                    List<PendingTelemetry> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        PendingTelemetry _item = new PendingTelemetry(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfSessionUuid), _cursor.getLong(_cursorIndexOfItow), _cursor.getString(_cursorIndexOfDataJson), _cursor.getLong(_cursorIndexOfCreatedAt), _cursor.getInt(_cursorIndexOfSynced), _cursor.getInt(_cursorIndexOfAttemptCount), _cursor.getInt(_cursorIndexOfIsPoisoned));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnsyncedBatch(int limit, long createdAfter, Continuation $completion) {
        // created_at > ? is strict, so passing the last row's created_at moves on to the next
        // batch. For example, createdAfter = 1000 with rows at 1000, 1001 and 1002 and limit 2
        // returns the rows at 1001 and 1002.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM pending_telemetry \n        WHERE synced = 0 \n          AND is_poisoned = 0\n          AND created_at > ?\n        ORDER BY created_at ASC \n        LIMIT ?\n    ", 2);
        _statement.bindLong(1, createdAfter);
        _statement.bindLong(2, limit);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<PendingTelemetry>>() {
            @Override
            public List<PendingTelemetry> call() throws Exception {
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfSessionUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "session_uuid");
                    int _cursorIndexOfItow = CursorUtil.getColumnIndexOrThrow(_cursor, "itow");
                    int _cursorIndexOfDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "data_json");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
                    int _cursorIndexOfIsPoisoned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_poisoned");
                    List<PendingTelemetry> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        PendingTelemetry _item = new PendingTelemetry(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfSessionUuid), _cursor.getLong(_cursorIndexOfItow), _cursor.getString(_cursorIndexOfDataJson), _cursor.getLong(_cursorIndexOfCreatedAt), _cursor.getInt(_cursorIndexOfSynced), _cursor.getInt(_cursorIndexOfAttemptCount), _cursor.getInt(_cursorIndexOfIsPoisoned));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnsyncedNonPoisonedCount(Continuation $completion) {
        // COUNT(*) always yields exactly one row, so the default of 0 only applies if the cursor
        // has no row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM pending_telemetry WHERE synced = 0 AND is_poisoned = 0", 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    Integer valueOf = 0;
                    if (_cursor.moveToFirst()) {
                        Integer num = Integer.valueOf(_cursor.getInt(0));
                        valueOf = Integer.valueOf(num.intValue());
                    }
                    return valueOf;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Flow getPendingSessionsFlow() {
        // One row per session that has unsynced, non-poisoned records: its row count, the sum of
        // LENGTH(data_json), which counts characters for text values, and its earliest created_at.
        // Sessions are ordered newest first by that earliest time.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT session_uuid as sessionUuid, \n               COUNT(*) as recordCount, \n               SUM(LENGTH(data_json)) as dataSize,\n               MIN(created_at) as firstCreatedAt\n        FROM pending_telemetry \n        WHERE synced = 0 AND is_poisoned = 0\n        GROUP BY session_uuid\n        ORDER BY firstCreatedAt DESC\n    ", 0);
        RoomDatabase _db = this.__db;
        // Any write to pending_telemetry, including markSynced or purgeOldest, makes the flow emit
        // a fresh list.
        String[] _tableNames = {"pending_telemetry"};
        Callable<List<SessionPendingInfo>> _callable = new Callable<List<SessionPendingInfo>>() {
            @Override
            public List<SessionPendingInfo> call() throws Exception {
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    // Sized to the number of sessions, not the number of records.
                    List<SessionPendingInfo> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Columns are read by position, so their order must match the SELECT list:
                        // session, count, size, first time.
                        String _tmpSessionUuid = _cursor.getString(0);
                        int _tmpRecordCount = _cursor.getInt(1);
                        long _tmpDataSize = _cursor.getLong(2);
                        long _tmpFirstCreatedAt = _cursor.getLong(3);
                        _result.add(new SessionPendingInfo(_tmpSessionUuid, _tmpRecordCount, _tmpDataSize, _tmpFirstCreatedAt));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        };
        // Re-runs the query whenever the observed table changes
        return CoroutinesRoom.createFlow(_db, false, _tableNames, _callable);
    }

    @Override
    public Flow getTotalPendingBytesFlow() {
        // SUM over no rows is NULL, so when nothing is pending the flow emits null rather than 0;
        // LENGTH counts the characters of the text, not encoded bytes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT SUM(LENGTH(data_json)) FROM pending_telemetry WHERE synced = 0 AND is_poisoned = 0", 0);
        RoomDatabase _db = this.__db;
        String[] _tableNames = {"pending_telemetry"};
        Callable<Long> _callable = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    Long _result = null;
                    if (_cursor.moveToFirst()) {
                        // isNull is checked first because getLong alone cannot tell a NULL sum
                        // from a real 0.
                        Long _tmp = _cursor.isNull(0) ? null : Long.valueOf(_cursor.getLong(0));
                        _result = _tmp;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        };
        return CoroutinesRoom.createFlow(_db, false, _tableNames, _callable);
    }

    @Override
    public Flow getUnsyncedCountFlow() {
        // Counts poisoned rows as well, so this can exceed getUnsyncedNonPoisonedCount: 5 unsynced
        // rows, 2 of them poisoned, give 5 here and 3 there.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM pending_telemetry WHERE synced = 0", 0);
        RoomDatabase _db = this.__db;
        String[] _tableNames = {"pending_telemetry"};
        Callable<Integer> _callable = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    Integer _result = 0;
                    if (_cursor.moveToFirst()) {
                        Integer num = Integer.valueOf(_cursor.getInt(0));
                        _result = Integer.valueOf(num.intValue());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        };
        return CoroutinesRoom.createFlow(_db, false, _tableNames, _callable);
    }

    @Override
    public Object getTotalDataSize(Continuation $completion) {
        // No WHERE clause, so synced and poisoned rows are included; an empty table yields null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT SUM(LENGTH(data_json)) FROM pending_telemetry", 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor _cursor = DBUtil.query(PendingTelemetryDao_Impl.this.__db, _statement, false, null);
                try {
                    Long _result = null;
                    if (_cursor.moveToFirst()) {
                        Long _tmp = _cursor.isNull(0) ? null : Long.valueOf(_cursor.getLong(0));
                        _result = _tmp;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object markSynced(final List<Long> ids, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                StringBuilder _stringBuilder = new StringBuilder();
                _stringBuilder.append("UPDATE pending_telemetry SET synced = 1 WHERE id IN (");
                // One ? per id, so three ids produce IN (?,?,?), bound in list order from index 1.
                // The list size is therefore bounded by SQLite's limit on bound parameters.
                StringUtil.appendPlaceholders(_stringBuilder, ids.size());
                _stringBuilder.append(")");
                // Compiled fresh on every call because the number of placeholders depends on the
                // list size.
                SupportSQLiteStatement _stmt = PendingTelemetryDao_Impl.this.__db.compileStatement(_stringBuilder.toString());
                int _argIndex = 1;
                // Each element is unboxed for bindLong, so a null id throws NullPointerException
                // before the transaction begins.
                for (Long _item : ids) {
                    _stmt.bindLong(_argIndex, _item);
                    _argIndex++;
                }
                PendingTelemetryDao_Impl.this.__db.beginTransaction();
                try {
                    // Ids that match no row are ignored, and the number of changed rows is not
                    // returned to the caller.
                    _stmt.executeUpdateDelete();
                    PendingTelemetryDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PendingTelemetryDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object markPoisoned(final List<Long> ids, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                StringBuilder _stringBuilder = new StringBuilder();
                // Sets the flag that getUnsyncedForSession, getUnsyncedBatch,
                // getUnsyncedNonPoisonedCount and the first two flows filter on. synced is left
                // unchanged, so a poisoned row is removed only by purgeOldest, or by deleteSynced
                // if it is also marked synced.
                _stringBuilder.append("UPDATE pending_telemetry SET is_poisoned = 1 WHERE id IN (");
                StringUtil.appendPlaceholders(_stringBuilder, ids.size());
                _stringBuilder.append(")");
                SupportSQLiteStatement _stmt = PendingTelemetryDao_Impl.this.__db.compileStatement(_stringBuilder.toString());
                int _argIndex = 1;
                for (Long _item : ids) {
                    _stmt.bindLong(_argIndex, _item);
                    _argIndex++;
                }
                PendingTelemetryDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    PendingTelemetryDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PendingTelemetryDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object incrementAttemptCount(final List<Long> ids, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                StringBuilder _stringBuilder = new StringBuilder();
                // IN matches each row once, so a duplicated id still adds only 1: ids [7, 7] raise
                // row 7's attempt_count from 2 to 3.
                _stringBuilder.append("UPDATE pending_telemetry SET attempt_count = attempt_count + 1 WHERE id IN (");
                StringUtil.appendPlaceholders(_stringBuilder, ids.size());
                _stringBuilder.append(")");
                SupportSQLiteStatement _stmt = PendingTelemetryDao_Impl.this.__db.compileStatement(_stringBuilder.toString());
                int _argIndex = 1;
                for (Long _item : ids) {
                    _stmt.bindLong(_argIndex, _item);
                    _argIndex++;
                }
                PendingTelemetryDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    PendingTelemetryDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PendingTelemetryDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteSynced(Continuation $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is acquired outside the transaction and released in the
                // outer finally, so it goes back to the pool even when the delete or the commit
                // throws.
                SupportSQLiteStatement _stmt = PendingTelemetryDao_Impl.this.__preparedStmtOfDeleteSynced.acquire();
                try {
                    PendingTelemetryDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        PendingTelemetryDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        PendingTelemetryDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    PendingTelemetryDao_Impl.this.__preparedStmtOfDeleteSynced.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object purgeOldest(final int count, Continuation $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = PendingTelemetryDao_Impl.this.__preparedStmtOfPurgeOldest.acquire();
                // count fills the subquery's LIMIT: with 10 unsynced rows and count 3, the three
                // with the smallest created_at are deleted, and synced rows are never touched.
                _stmt.bindLong(1, count);
                try {
                    PendingTelemetryDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        PendingTelemetryDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        PendingTelemetryDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    PendingTelemetryDao_Impl.this.__preparedStmtOfPurgeOldest.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Empty because every column maps to a long, int or String without a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
