/*
 * Stores and reads the agent's local state in SQLite through Room: one policy row, a queue of
 * commands, a log of events and key/value diagnostics. Every insert, update and delete runs
 * through DBUtil.performSuspending on a writable connection inside a transaction, while every
 * one-shot read runs read-only without a transaction; observePolicy instead returns a Flow that
 * re-runs its query when the policy table changes. Writes go through adapters built once in the
 * constructor, which bind entity fields to positional placeholders. Commands are inserted without
 * overwriting and later rewritten by uuid, and three delete statements cap how many commands,
 * events and deployment diagnostics are kept.
 */
package com.prileria.mdm.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Each suspending method takes its Continuation last and returns Object, following the Kotlin
 * convention in which that Object is either the result or a suspension marker, so callers get the
 * real value through the coroutine.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AgentDao_Impl implements AgentDao {
  // Database every method runs against; it supplies the connection handed to each lambda.
  private final RoomDatabase __db;

  // Built once and reused for every policy write, so its SQL column list and the bind positions
  // below must stay in step.
  private final EntityInsertAdapter<PolicyEntity> __insertAdapterOfPolicyEntity;

  private final EntityInsertAdapter<CommandEntity> __insertAdapterOfCommandEntity;

  private final EntityInsertAdapter<EventEntity> __insertAdapterOfEventEntity;

  private final EntityInsertAdapter<DiagnosticEntity> __insertAdapterOfDiagnosticEntity;

  // Only adapter here that changes existing rows; saveCommand uses it to rewrite a command matched
  // by uuid.
  private final EntityDeleteOrUpdateAdapter<CommandEntity> __updateAdapterOfCommandEntity;

  // All adapters are created before any method can run, so no method needs to check for them.
  public AgentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPolicyEntity = new EntityInsertAdapter<PolicyEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE: a row that clashes with a stored one on a unique constraint is
        // deleted and replaced instead of raising a constraint error, so saving the policy again
        // overwrites it.
        return "INSERT OR REPLACE INTO `policy` (`id`,`version`,`configuration`,`result`,`appliedVersion`,`assigned`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PolicyEntity entity) {
        // Placeholders are 1-based and follow the column list: id=1, version=2, configuration=3,
        // result=4, appliedVersion=5, assigned=6.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVersion());
        // Nullable text fields bind SQL NULL explicitly; bindText is only reached with a non-null
        // value.
        if (entity.getConfiguration() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getConfiguration());
        }
        if (entity.getResult() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getResult());
        }
        statement.bindLong(5, entity.getAppliedVersion());
        // Booleans are stored as integers, true as 1 and false as 0; the readers below turn any
        // nonzero value back into true.
        final int _tmp = entity.getAssigned() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.__insertAdapterOfCommandEntity = new EntityInsertAdapter<CommandEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR IGNORE: a command that clashes with a stored row on a unique constraint is
        // skipped, so receiving it again does not reset the stored state, result or reported flag.
        return "INSERT OR IGNORE INTO `commands` (`uuid`,`command`,`payload`,`expiresAt`,`state`,`result`,`reported`,`bootCount`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CommandEntity entity) {
        if (entity.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUuid());
        }
        if (entity.getCommand() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCommand());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPayload());
        }
        if (entity.getExpiresAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getExpiresAt());
        }
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getState());
        }
        if (entity.getResult() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getResult());
        }
        final int _tmp = entity.getReported() ? 1 : 0;
        statement.bindLong(7, _tmp);
        // bootCount is an int widened to long for binding, which loses nothing.
        statement.bindLong(8, entity.getBootCount());
      }
    };
    this.__insertAdapterOfEventEntity = new EntityInsertAdapter<EventEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Duplicate events that hit a unique constraint are dropped silently rather than failing
        // the write.
        return "INSERT OR IGNORE INTO `events` (`uuid`,`body`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EventEntity entity) {
        if (entity.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUuid());
        }
        if (entity.getBody() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getBody());
        }
      }
    };
    this.__insertAdapterOfDiagnosticEntity = new EntityInsertAdapter<DiagnosticEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // A row clashing on a unique constraint is replaced, so writing the same unique key again
        // overwrites the earlier value instead of adding a second row.
        return "INSERT OR REPLACE INTO `diagnostics` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DiagnosticEntity entity) {
        if (entity.getKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getKey());
        }
        if (entity.getValue() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getValue());
        }
      }
    };
    this.__updateAdapterOfCommandEntity = new EntityDeleteOrUpdateAdapter<CommandEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT rewrites all eight columns of the matched row; a constraint error stops
        // this statement and leaves the row as it was.
        return "UPDATE OR ABORT `commands` SET `uuid` = ?,`command` = ?,`payload` = ?,`expiresAt` = ?,`state` = ?,`result` = ?,`reported` = ?,`bootCount` = ? WHERE `uuid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CommandEntity entity) {
        if (entity.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUuid());
        }
        if (entity.getCommand() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCommand());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPayload());
        }
        if (entity.getExpiresAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getExpiresAt());
        }
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getState());
        }
        if (entity.getResult() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getResult());
        }
        final int _tmp = entity.getReported() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.getBootCount());
        // Position 9 is the WHERE key; because it reads the same getter as position 1, an update
        // never changes a uuid, and an entity whose uuid is not stored, or is null (uuid = NULL is
        // never true), matches no row and changes nothing.
        if (entity.getUuid() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getUuid());
        }
      }
    };
  }

  @Override
  public Object savePolicy(final PolicyEntity value, final Continuation<? super Unit> $completion) {
    // The flags (false, true) select a writable connection and a transaction, the pattern shared
    // by every write in this class.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPolicyEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object receive(final CommandEntity value, final Continuation<? super Long> $completion) {
    // Returns the rowid from insertAndReturnId; this is the only write that hands a value back to
    // its caller.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfCommandEntity.insertAndReturnId(_connection, value);
    }, $completion);
  }

  @Override
  public Object event(final EventEntity value, final Continuation<? super Unit> $completion) {
    // Nothing is returned, so a caller cannot tell an inserted event from an ignored duplicate.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfEventEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object diagnostic(final DiagnosticEntity value, final Continuation<? super Unit> $completion) {
    // Same write path as savePolicy, against the diagnostics table.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDiagnosticEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object saveCommand(final CommandEntity value, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle reports how many rows changed, but the count is dropped, so an update for an
      // unknown uuid completes normally with nothing written.
      __updateAdapterOfCommandEntity.handle(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object policy(final Continuation<? super PolicyEntity> $completion) {
    // Completes with the row whose id is 1, or null when no such policy has been saved.
    final String _sql = "SELECT * FROM policy WHERE id=1";
    // The flags (true, false) select a read-only connection without a transaction, as in every
    // one-shot read here.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are found by name after prepare, so SELECT * works whatever the table's column
        // order; a missing column throws here rather than being read from the wrong index.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfConfiguration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "configuration");
        final int _columnIndexOfResult = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result");
        final int _columnIndexOfAppliedVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appliedVersion");
        final int _columnIndexOfAssigned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assigned");
        final PolicyEntity _result;
        // Only the first row is read; if the query yields none, the method completes with null.
        if (_stmt.step()) {
          final int _tmpId;
          // The id column comes back as a long and is narrowed to int to fit PolicyEntity.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final long _tmpVersion;
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion);
          final String _tmpConfiguration;
          if (_stmt.isNull(_columnIndexOfConfiguration)) {
            _tmpConfiguration = null;
          } else {
            _tmpConfiguration = _stmt.getText(_columnIndexOfConfiguration);
          }
          final String _tmpResult;
          if (_stmt.isNull(_columnIndexOfResult)) {
            _tmpResult = null;
          } else {
            _tmpResult = _stmt.getText(_columnIndexOfResult);
          }
          final long _tmpAppliedVersion;
          _tmpAppliedVersion = _stmt.getLong(_columnIndexOfAppliedVersion);
          final boolean _tmpAssigned;
          final int _tmp;
          // assigned: any nonzero integer, such as 1 or 2, becomes true, and only 0 becomes false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfAssigned));
          _tmpAssigned = _tmp != 0;
          _result = new PolicyEntity(_tmpId,_tmpVersion,_tmpConfiguration,_tmpResult,_tmpAppliedVersion,_tmpAssigned);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close();
      }
    }, $completion);
  }

  // Returns a cold Flow rather than a snapshot: the query runs on collection and again when the
  // listed policy table is written, emitting null while no row with id 1 exists.
  @Override
  public Flow<PolicyEntity> observePolicy() {
    final String _sql = "SELECT * FROM policy WHERE id=1";
    // The table array must name every table the query reads; a table left out would not trigger a
    // re-query when written.
    return FlowUtil.createFlow(__db, false, new String[] {"policy"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfConfiguration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "configuration");
        final int _columnIndexOfResult = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result");
        final int _columnIndexOfAppliedVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appliedVersion");
        final int _columnIndexOfAssigned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assigned");
        final PolicyEntity _result;
        // Mapping is the same as in policy(); a change to the policy columns has to be made in
        // both places.
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final long _tmpVersion;
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion);
          final String _tmpConfiguration;
          if (_stmt.isNull(_columnIndexOfConfiguration)) {
            _tmpConfiguration = null;
          } else {
            _tmpConfiguration = _stmt.getText(_columnIndexOfConfiguration);
          }
          final String _tmpResult;
          if (_stmt.isNull(_columnIndexOfResult)) {
            _tmpResult = null;
          } else {
            _tmpResult = _stmt.getText(_columnIndexOfResult);
          }
          final long _tmpAppliedVersion;
          _tmpAppliedVersion = _stmt.getLong(_columnIndexOfAppliedVersion);
          final boolean _tmpAssigned;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAssigned));
          _tmpAssigned = _tmp != 0;
          _result = new PolicyEntity(_tmpId,_tmpVersion,_tmpConfiguration,_tmpResult,_tmpAppliedVersion,_tmpAssigned);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object command(final String uuid,
      final Continuation<? super CommandEntity> $completion) {
    // Completes with the command whose uuid matches, or null when none does.
    final String _sql = "SELECT * FROM commands WHERE uuid=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null uuid binds NULL, and since uuid = NULL is never true in SQL, the lookup then
        // always completes with null.
        if (uuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uuid);
        }
        final int _columnIndexOfUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uuid");
        final int _columnIndexOfCommand = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "command");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfResult = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result");
        final int _columnIndexOfReported = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reported");
        final int _columnIndexOfBootCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bootCount");
        final CommandEntity _result;
        if (_stmt.step()) {
          final String _tmpUuid;
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid);
          }
          final String _tmpCommand;
          if (_stmt.isNull(_columnIndexOfCommand)) {
            _tmpCommand = null;
          } else {
            _tmpCommand = _stmt.getText(_columnIndexOfCommand);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final String _tmpExpiresAt;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null;
          } else {
            _tmpExpiresAt = _stmt.getText(_columnIndexOfExpiresAt);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpResult;
          if (_stmt.isNull(_columnIndexOfResult)) {
            _tmpResult = null;
          } else {
            _tmpResult = _stmt.getText(_columnIndexOfResult);
          }
          final boolean _tmpReported;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfReported));
          _tmpReported = _tmp != 0;
          final int _tmpBootCount;
          // bootCount is stored as a long and narrowed back to int.
          _tmpBootCount = (int) (_stmt.getLong(_columnIndexOfBootCount));
          _result = new CommandEntity(_tmpUuid,_tmpCommand,_tmpPayload,_tmpExpiresAt,_tmpState,_tmpResult,_tmpReported,_tmpBootCount);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object outstanding(
      final Continuation<? super List<CommandEntity>> $completion) {
    // Unreported commands oldest first by rowid, at most 100 per call: with 250 waiting, the first
    // call returns the 100 lowest rowids, and the same batch comes back until those rows are saved
    // with reported set.
    final String _sql = "SELECT * FROM commands WHERE reported=0 ORDER BY rowid LIMIT 100";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uuid");
        final int _columnIndexOfCommand = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "command");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfResult = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result");
        final int _columnIndexOfReported = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reported");
        final int _columnIndexOfBootCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bootCount");
        // With no matching rows the list is empty, never null.
        final List<CommandEntity> _result = new ArrayList<CommandEntity>();
        while (_stmt.step()) {
          final CommandEntity _item;
          final String _tmpUuid;
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid);
          }
          final String _tmpCommand;
          if (_stmt.isNull(_columnIndexOfCommand)) {
            _tmpCommand = null;
          } else {
            _tmpCommand = _stmt.getText(_columnIndexOfCommand);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final String _tmpExpiresAt;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null;
          } else {
            _tmpExpiresAt = _stmt.getText(_columnIndexOfExpiresAt);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpResult;
          if (_stmt.isNull(_columnIndexOfResult)) {
            _tmpResult = null;
          } else {
            _tmpResult = _stmt.getText(_columnIndexOfResult);
          }
          final boolean _tmpReported;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfReported));
          _tmpReported = _tmp != 0;
          final int _tmpBootCount;
          _tmpBootCount = (int) (_stmt.getLong(_columnIndexOfBootCount));
          _item = new CommandEntity(_tmpUuid,_tmpCommand,_tmpPayload,_tmpExpiresAt,_tmpState,_tmpResult,_tmpReported,_tmpBootCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object events(final Continuation<? super List<EventEntity>> $completion) {
    // Oldest 50 events by rowid; there is no sent flag, so the same events keep coming back until
    // deleteEvents removes them by uuid.
    final String _sql = "SELECT * FROM events ORDER BY rowid LIMIT 50";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uuid");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final List<EventEntity> _result = new ArrayList<EventEntity>();
        while (_stmt.step()) {
          final EventEntity _item;
          final String _tmpUuid;
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid);
          }
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          _item = new EventEntity(_tmpUuid,_tmpBody);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object diagnostics(
      final Continuation<? super List<DiagnosticEntity>> $completion) {
    // Returns every diagnostics row; with no ORDER BY the list order is whatever SQLite yields.
    final String _sql = "SELECT * FROM diagnostics";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
        final int _columnIndexOfValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "value");
        final List<DiagnosticEntity> _result = new ArrayList<DiagnosticEntity>();
        while (_stmt.step()) {
          final DiagnosticEntity _item;
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final String _tmpValue;
          if (_stmt.isNull(_columnIndexOfValue)) {
            _tmpValue = null;
          } else {
            _tmpValue = _stmt.getText(_columnIndexOfValue);
          }
          _item = new DiagnosticEntity(_tmpKey,_tmpValue);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteEvents(final List<String> ids,
      final Continuation<? super Unit> $completion) {
    // The SQL is built before entering the database lambda, with one placeholder per id: three ids
    // give DELETE FROM events WHERE uuid IN (?,?,?).
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM events WHERE uuid IN (");
    // ids must be non-null, since size() is called before any database work.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Ids bind in list order to placeholders 1 to n; a null id binds NULL, which matches no
        // uuid under IN.
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // A DELETE yields no rows, so a single step runs it to completion.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object pruneCommands(final Continuation<? super Unit> $completion) {
    // Keeps a window of the 5000 highest rowids across all commands, reported or not, and deletes
    // only reported rows below it; unreported commands are never deleted. With rowids 1 to 6000,
    // the window is 1001 to 6000, so reported rows among 1 to 1000 go and unreported ones there
    // stay.
    final String _sql = "DELETE FROM commands WHERE reported=1 AND rowid NOT IN (SELECT rowid FROM commands ORDER BY rowid DESC LIMIT 5000)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object boundEvents(final Continuation<? super Unit> $completion) {
    // Keeps the 2000 newest events by rowid, sent or not: with rowids 1 to 2500, rows 1 to 500 are
    // deleted, and with 2000 or fewer rows nothing is.
    final String _sql = "DELETE FROM events WHERE rowid NOT IN (SELECT rowid FROM events ORDER BY rowid DESC LIMIT 2000)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object pruneDeployments(final Continuation<? super Unit> $completion) {
    // A row goes only when all three conditions hold: its key starts with deployment. (LIKE, which
    // in SQLite ignores ASCII case by default), the key is not deployment. joined to the uuid of
    // an unreported command, and it lies outside the 2000 newest deployment rows. With 2100 such
    // keys, the oldest 100 are candidates, and any tied to a command still awaiting report is
    // kept.
    final String _sql = "DELETE FROM diagnostics WHERE key LIKE 'deployment.%'"
            + " AND key NOT IN (SELECT 'deployment.' || uuid FROM commands WHERE reported=0)"
            + " AND rowid NOT IN (SELECT rowid FROM diagnostics WHERE key LIKE 'deployment.%' ORDER BY rowid DESC LIMIT 2000)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column maps straight to text, integer or boolean, so no
  // type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
