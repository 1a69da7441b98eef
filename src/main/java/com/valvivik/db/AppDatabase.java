/*
 * Keeps one database per process: getInstance builds it on first call under a class lock and
 * returns the cached instance afterwards, with MIGRATION_1_2 registered for upgrading older files.
 */
package com.valvivik.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import androidx.room.migration.Migration;

/**
 * Room database for local session persistence.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * volatile so a thread that sees it non-null also sees a fully built database, which the
     * unlocked check in getInstance relies on.
     */
    private static volatile AppDatabase INSTANCE;

    /**
     * SQLite needs a default when adding a NOT NULL column, so existing rows get attempt_count 0
     * and is_poisoned 0.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE pending_telemetry ADD COLUMN attempt_count INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE pending_telemetry ADD COLUMN is_poisoned INTEGER NOT NULL DEFAULT 0");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_pending_telemetry_is_poisoned ON pending_telemetry (is_poisoned)");
        }
    };

    public abstract PendingTelemetryDao pendingTelemetryDao();

    public static AppDatabase getInstance(Context context) {
        AppDatabase instance = AppDatabase.INSTANCE;
        if (instance != null) {
            return instance;
        }
        // The recheck under the lock stops two threads that both saw null from building two
        // databases.
        synchronized (AppDatabase.class) {
            AppDatabase instance2 = AppDatabase.INSTANCE;
            if (instance2 == null) {
                // The application context lets the singleton outlive any Activity passed in.
                Context appContext = context.getApplicationContext();
                instance2 = Room.databaseBuilder(appContext, AppDatabase.class, "racebox_local.db").addMigrations(AppDatabase.MIGRATION_1_2).build();
                INSTANCE = instance2;
            }
            return instance2;
        }
    }
}
