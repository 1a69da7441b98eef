/*
 * Concrete Room database: createOpenHelper wires a delegate for schema version 2 that creates,
 * validates and drops the pending_telemetry table, and the configured factory opens the SQLite
 * file with it. onOpen stores the opened database and starts the invalidation tracker, which
 * watches only pending_telemetry. clearAllTables empties that table, and pendingTelemetryDao
 * lazily makes one PendingTelemetryDao_Impl shared by all callers.
 */
package com.valvivik.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import androidx.room.util.TableInfo;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import androidx.room.util.DBUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile for the double-checked creation in pendingTelemetryDao.
  private volatile PendingTelemetryDao _pendingTelemetryDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Version 2 must match the target of MIGRATION_1_2; the hash strings passed after the delegate
    // are compared by RoomOpenHelper with the hash stored in room_master_table when the file is
    // opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Runs only for a new file; its columns and indexes must be exactly those listed in
        // onValidateSchema, since a migrated file is checked against that list.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_telemetry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_uuid` TEXT NOT NULL, `itow` INTEGER NOT NULL, `data_json` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `is_poisoned` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_telemetry_synced_created_at` ON `pending_telemetry` (`synced`, `created_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_telemetry_session_uuid` ON `pending_telemetry` (`session_uuid`)");
        // Two rows with the same session_uuid and itow are rejected by this unique index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_telemetry_session_uuid_itow` ON `pending_telemetry` (`session_uuid`, `itow`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_telemetry_is_poisoned` ON `pending_telemetry` (`is_poisoned`)");
        // Records the schema hash this class expects, so a later open can tell whether the file
        // matches.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4a46168f085cc62cdb46e31d51e34c62')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Used when the schema is rebuilt rather than migrated; callbacks are told only after the
        // table is gone.
        db.execSQL("DROP TABLE IF EXISTS `pending_telemetry`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration((SupportSQLiteDatabase) db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate((SupportSQLiteDatabase) db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is stored and the tracker initialised before user callbacks run, so work
        // they start sees a tracked connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen((SupportSQLiteDatabase) db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // Expected shape of pending_telemetry: id is the only primary-key column (position 1) and
        // all eight columns are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPendingTelemetry = new HashMap<String, TableInfo.Column>(8);
        _columnsPendingTelemetry.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingTelemetry.put("session_uuid", new TableInfo.Column("session_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingTelemetry.put("itow", new TableInfo.Column("itow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingTelemetry.put("data_json", new TableInfo.Column("data_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingTelemetry.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingTelemetry.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingTelemetry.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingTelemetry.put("is_poisoned", new TableInfo.Column("is_poisoned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingTelemetry = new HashSet<TableInfo.ForeignKey>(0);
        // Four indexes, including the one MIGRATION_1_2 adds; only the session_uuid plus itow
        // index is unique.
        final HashSet<TableInfo.Index> _indicesPendingTelemetry = new HashSet<TableInfo.Index>(4);
        _indicesPendingTelemetry.add(new TableInfo.Index("index_pending_telemetry_synced_created_at", false, Arrays.asList("synced", "created_at"), Arrays.asList("ASC", "ASC")));
        _indicesPendingTelemetry.add(new TableInfo.Index("index_pending_telemetry_session_uuid", false, Arrays.asList("session_uuid"), Arrays.asList("ASC")));
        _indicesPendingTelemetry.add(new TableInfo.Index("index_pending_telemetry_session_uuid_itow", true, Arrays.asList("session_uuid", "itow"), Arrays.asList("ASC", "ASC")));
        _indicesPendingTelemetry.add(new TableInfo.Index("index_pending_telemetry_is_poisoned", false, Arrays.asList("is_poisoned"), Arrays.asList("ASC")));
        final TableInfo _infoPendingTelemetry = new TableInfo("pending_telemetry", _columnsPendingTelemetry, _foreignKeysPendingTelemetry, _indicesPendingTelemetry);
        // Any difference in columns, types, nullability or indexes gives a failed result whose
        // message shows both forms, and Room then refuses to open the database.
        final TableInfo _existingPendingTelemetry = TableInfo.read(db, "pending_telemetry");
        if (!_infoPendingTelemetry.equals(_existingPendingTelemetry)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_telemetry(com.valvivik.db.PendingTelemetry).\n"
                  + " Expected:\n" + _infoPendingTelemetry + "\n"
                  + " Found:\n" + _existingPendingTelemetry);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4a46168f085cc62cdb46e31d51e34c62", "0870b1bef7ec87f2224f9ff161476e7c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(config.context, config.name, _openCallback, false, false);
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views, so pending_telemetry is the one table whose changes are
    // tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_telemetry");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming block, so calls from the main thread are rejected.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = ((FrameworkSQLiteOpenHelper) super.getOpenHelper()).getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pending_telemetry`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file
      // and VACUUM shrinks it; VACUUM cannot run inside a transaction, so it is skipped while one
      // is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converter list each DAO needs comes from PendingTelemetryDao_Impl, so Room can check
    // that they were supplied.
    _typeConvertersMap.put(PendingTelemetryDao.class, PendingTelemetryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations exist; upgrades go through the manual MIGRATION_1_2.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PendingTelemetryDao pendingTelemetryDao() {
    // Unlocked read first; the locked recheck keeps two threads from creating two DAOs.
    if (_pendingTelemetryDao != null) {
      return _pendingTelemetryDao;
    } else {
      synchronized(this) {
        if(_pendingTelemetryDao == null) {
          _pendingTelemetryDao = new PendingTelemetryDao_Impl(this);
        }
        return _pendingTelemetryDao;
      }
    }
  }
}
