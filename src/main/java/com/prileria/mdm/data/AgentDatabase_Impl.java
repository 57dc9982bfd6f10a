package com.prileria.mdm.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.HashMap;

/**
 * Room's implementation of AgentDatabase, which Room.databaseBuilder looks up by this name. It is
 * written by hand against Room's runtime, as Room's annotation processor is not run: the schema is
 * the one whose SQL AgentDao_Impl runs, and dao() hands out AgentDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AgentDatabase_Impl extends AgentDatabase {
  private static final String[] TABLES = {"commands", "events", "policy", "diagnostics"};

  private static final String[] CREATE_TABLES = {
    "CREATE TABLE IF NOT EXISTS `commands` (`uuid` TEXT NOT NULL, `command` TEXT NOT NULL, `payload` TEXT NOT NULL, `expiresAt` TEXT NOT NULL, `state` TEXT NOT NULL, `result` TEXT, `reported` INTEGER NOT NULL, `bootCount` INTEGER NOT NULL, PRIMARY KEY(`uuid`))",
    "CREATE TABLE IF NOT EXISTS `events` (`uuid` TEXT NOT NULL, `body` TEXT NOT NULL, PRIMARY KEY(`uuid`))",
    "CREATE TABLE IF NOT EXISTS `policy` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `configuration` TEXT NOT NULL, `result` TEXT NOT NULL, `appliedVersion` INTEGER NOT NULL, `assigned` INTEGER NOT NULL, PRIMARY KEY(`id`))",
    "CREATE TABLE IF NOT EXISTS `diagnostics` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))",
  };

  // Room stores this in room_master_table and refuses a file created with another schema under
  // the same version.
  private static final String IDENTITY_HASH = "8c4a6f0e2b9d41a7b3e5c1d07f26a9e4";

  private volatile AgentDao _agentDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        for (String sql : CREATE_TABLES) {
          SQLite.execSQL(connection, sql);
        }
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        for (String table : TABLES) {
          SQLite.execSQL(connection, "DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  // Every table is tracked, so observePolicy re-runs after each write to policy.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, TABLES);
  }

  @Override
  public AgentDao dao() {
    if (_agentDao != null) {
      return _agentDao;
    }
    synchronized (this) {
      if (_agentDao == null) {
        _agentDao = new AgentDao_Impl(this);
      }
      return _agentDao;
    }
  }
}
