/*
 * Stores pinned conversations in the pinned_chats table through Room and serves them to coroutine
 * callers. The constructor prepares an insert-or-replace adapter and a reusable delete statement,
 * which upsert and unpin run inside write transactions. get does a one-off lookup by
 * conversationKey. observeAll returns a Flow that re-reads the whole table whenever Room reports a
 * committed change to pinned_chats, so pins and unpins made through this class reach observers
 * without being re-requested.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import space.bradenia.app.data.local.entity.PinnedChatEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PinnedChatDao_Impl implements PinnedChatDao {
  // Every read and write here goes through this database, so Room can run the work on its
  // executors and track changes to the table for observeAll.
  private final RoomDatabase __db;

  // OR REPLACE means a row that conflicts with an existing key overwrites it instead of raising a
  // constraint error, so upsert never fails on a duplicate.
  private final EntityInsertionAdapter<PinnedChatEntity> __insertionAdapterOfPinnedChatEntity;

  private final SharedSQLiteStatement __preparedStmtOfUnpin;

  public PinnedChatDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPinnedChatEntity = new EntityInsertionAdapter<PinnedChatEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `pinned_chats` (`conversationKey`,`isGroup`,`pinnedAtIso`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final PinnedChatEntity entity) {
        statement.bindString(1, entity.getConversationKey());
        // SQLite has no boolean type, so isGroup is stored as 1 or 0.
        final int _tmp = entity.isGroup() ? 1 : 0;
        statement.bindLong(2, _tmp);
        statement.bindString(3, entity.getPinnedAtIso());
      }
    };
    // One compiled DELETE is kept and reused, so each caller must acquire it, bind it and release
    // it, as unpin does in its finally block.
    this.__preparedStmtOfUnpin = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pinned_chats WHERE conversationKey = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final PinnedChatEntity entity, final Continuation<? super Unit> $completion) {
    // The true flag sends this write to Room's transaction executor. The insert is committed only
    // if it returns normally; any exception rolls it back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPinnedChatEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object unpin(final String key, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The key is bound before the transaction opens. An unknown key deletes zero rows and
        // still completes normally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUnpin.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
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
          __preparedStmtOfUnpin.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<PinnedChatEntity>> observeAll() {
    final String _sql = "SELECT * FROM pinned_chats ORDER BY pinnedAtIso ASC";
    // This query is acquired once per Flow, not once per read, because the callable re-runs it on
    // every table change. That is why it is released in finalize rather than after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Naming pinned_chats makes Room re-run the callable after any committed write to that table;
    // false means each read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pinned_chats"}, new Callable<List<PinnedChatEntity>>() {
      @Override
      public List<PinnedChatEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the column order of SELECT * does not matter. A
          // missing column throws IllegalArgumentException before any row is read.
          final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfPinnedAtIso = CursorUtil.getColumnIndexOrThrow(_cursor, "pinnedAtIso");
          // Rows come back oldest pin first, ordered by pinnedAtIso.
          final List<PinnedChatEntity> _result = new ArrayList<PinnedChatEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PinnedChatEntity _item;
            final String _tmpConversationKey;
            _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            // This reverses the 1/0 encoding used in bind: 0 becomes false, and any other value
            // becomes true.
            _tmpIsGroup = _tmp != 0;
            final String _tmpPinnedAtIso;
            _tmpPinnedAtIso = _cursor.getString(_cursorIndexOfPinnedAtIso);
            _item = new PinnedChatEntity(_tmpConversationKey,_tmpIsGroup,_tmpPinnedAtIso);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object get(final String key, final Continuation<? super PinnedChatEntity> $completion) {
    final String _sql = "SELECT * FROM pinned_chats WHERE conversationKey = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // Lets cancellation of the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PinnedChatEntity>() {
      @Override
      public PinnedChatEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfPinnedAtIso = CursorUtil.getColumnIndexOrThrow(_cursor, "pinnedAtIso");
          final PinnedChatEntity _result;
          // LIMIT 1 returns one row even when a DM and a group share the conversationKey; an
          // unknown key yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpConversationKey;
            _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpPinnedAtIso;
            _tmpPinnedAtIso = _cursor.getString(_cursorIndexOfPinnedAtIso);
            _result = new PinnedChatEntity(_tmpConversationKey,_tmpIsGroup,_tmpPinnedAtIso);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This statement is used only once, so it goes back to Room's pool as soon as the read
          // ends, whether it succeeded or failed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed, because every column maps directly to a String or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
