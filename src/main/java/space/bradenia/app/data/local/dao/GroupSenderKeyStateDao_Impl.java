/*
 * Stores one chain state per (groupId, senderUsername) pair in the group_sender_key_state table: a
 * chain key string, a chain index and a key version. The three writes each run through Room's
 * coroutine helper inside their own transaction. get reads a single row back as an entity, or null
 * when the pair has none. The write SQL is prepared once in the constructor and shared by every
 * later call, so each call only holds what it acquires and then releases. No statement here
 * changes a single column, so moving a chain forward means writing the whole row again with
 * upsert.
 */
package space.bradenia.app.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import space.bradenia.app.data.local.entity.GroupSenderKeyStateEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupSenderKeyStateDao_Impl implements GroupSenderKeyStateDao {
  // Every statement, transaction and cursor in this class goes through this one database handle.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupSenderKeyStateEntity> __insertionAdapterOfGroupSenderKeyStateEntity;

  // Compiled once and lent out by acquire. Each caller must release it in a finally block so that
  // the next delete can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForGroup;

  public GroupSenderKeyStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupSenderKeyStateEntity = new EntityInsertionAdapter<GroupSenderKeyStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE overwrites the row keyed by (groupId, senderUsername) with the whole state.
        return "INSERT OR REPLACE INTO `group_sender_key_state` (`groupId`,`senderUsername`,`chainKeyB64`,`chainIndex`,`keyVersion`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final GroupSenderKeyStateEntity entity) {
        // Bind positions 1 to 5 follow the column list in createQuery. Adding or reordering a
        // column means changing both together, or values land in the wrong columns.
        statement.bindString(1, entity.getGroupId());
        statement.bindString(2, entity.getSenderUsername());
        statement.bindString(3, entity.getChainKeyB64());
        // chainIndex and keyVersion are stored as SQLite integers through bindLong. get reads them
        // back with getInt, so they are returned as int.
        statement.bindLong(4, entity.getChainIndex());
        statement.bindLong(5, entity.getKeyVersion());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_sender_key_state WHERE groupId = ? AND senderUsername = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllForGroup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_sender_key_state WHERE groupId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final GroupSenderKeyStateEntity state,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this as a write for Room's coroutine helper. The explicit transaction
    // below makes the insert commit as one unit. The caller suspends until the insert finishes and
    // then receives Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // endTransaction in the finally block commits only if setTransactionSuccessful ran. If
        // insert throws, the write is rolled back and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupSenderKeyStateEntity.insert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String groupId, final String senderUsername,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is taken and both arguments are bound before the transaction opens.
        // The outer finally returns the statement even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, groupId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, senderUsername);
        try {
          __db.beginTransaction();
          try {
            // A pair with no row deletes nothing. The affected-row count is discarded, so the
            // caller cannot tell a missing pair from a removed one.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllForGroup(final String groupId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One statement removes the rows of every sender in the group. A group with no rows is a
        // no-op.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForGroup.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, groupId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllForGroup.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String groupId, final String senderUsername,
      final Continuation<? super GroupSenderKeyStateEntity> $completion) {
    final String _sql = "SELECT * FROM group_sender_key_state WHERE groupId = ? AND senderUsername = ?";
    // Borrows a query object sized for two arguments from Room's pool. The finally block below
    // releases it once the cursor is closed, so it serves exactly one read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    _argIndex = 2;
    _statement.bindString(_argIndex, senderUsername);
    // The signal goes to the coroutine helper so that cancelling the caller can stop the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupSenderKeyStateEntity>() {
      @Override
      public GroupSenderKeyStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, not by position. If the schema lacks one of them, the read
          // fails here with an exception instead of returning wrong values.
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfChainKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "chainKeyB64");
          final int _cursorIndexOfChainIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chainIndex");
          final int _cursorIndexOfKeyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "keyVersion");
          final GroupSenderKeyStateEntity _result;
          // Only the first row is read. When the pair has no row the method returns null, so
          // callers must treat null as no stored state.
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final String _tmpSenderUsername;
            _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            final String _tmpChainKeyB64;
            _tmpChainKeyB64 = _cursor.getString(_cursorIndexOfChainKeyB64);
            final int _tmpChainIndex;
            _tmpChainIndex = _cursor.getInt(_cursorIndexOfChainIndex);
            final int _tmpKeyVersion;
            _tmpKeyVersion = _cursor.getInt(_cursorIndexOfKeyVersion);
            _result = new GroupSenderKeyStateEntity(_tmpGroupId,_tmpSenderUsername,_tmpChainKeyB64,_tmpChainIndex,_tmpKeyVersion);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every column is a String or an int, so no type converter is needed and the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
