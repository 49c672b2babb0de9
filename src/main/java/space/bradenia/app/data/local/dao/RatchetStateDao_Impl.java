/*
 * Keeps one row of per-peer state in the ratchet_state table for coroutine callers, with deletes
 * and single lookups keyed by peerUsername. upsert writes all twelve columns in a single INSERT OR
 * REPLACE inside a transaction, and delete removes a peer's row with a reusable prepared
 * statement. get and getAll read rows back field by field into RatchetStateEntity. Four columns
 * (theirKnownKeyJwk, sendMixedKeyJwk, myRatchetPrivateJwk, myRatchetPublicJwk) may be null and get
 * explicit null handling on both write and read; the other eight values are bound directly.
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

import space.bradenia.app.data.local.entity.RatchetStateEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RatchetStateDao_Impl implements RatchetStateDao {
  // Every query and write runs against this database through Room's coroutine helpers.
  private final RoomDatabase __db;

  // Replaces the whole row in one statement, so every column, including the indexes and
  // skippedKeysJson, is overwritten together. No partial update is possible through this class, so
  // callers must pass the complete current state.
  private final EntityInsertionAdapter<RatchetStateEntity> __insertionAdapterOfRatchetStateEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public RatchetStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRatchetStateEntity = new EntityInsertionAdapter<RatchetStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes bind positions 1 to 12 below and the constructor order used
        // by the readers. Adding or reordering a column means changing all of these together.
        return "INSERT OR REPLACE INTO `ratchet_state` (`peerUsername`,`sendChainB64`,`sendIndex`,`recvChainB64`,`recvIndex`,`rootKeyB64`,`theirKnownKeyJwk`,`sendMixedKeyJwk`,`myRatchetPrivateJwk`,`myRatchetPublicJwk`,`recvChainGeneration`,`skippedKeysJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RatchetStateEntity entity) {
        // These strings are bound with no null check, so the entity must supply non-null values
        // for positions 1, 2, 4, 6 and 12; only positions 7 to 10 take null.
        statement.bindString(1, entity.getPeerUsername());
        statement.bindString(2, entity.getSendChainB64());
        // The int indexes are widened to SQLite's 64-bit integer. The readers use getInt, so
        // stored values are expected to stay within int range.
        statement.bindLong(3, entity.getSendIndex());
        statement.bindString(4, entity.getRecvChainB64());
        statement.bindLong(5, entity.getRecvIndex());
        statement.bindString(6, entity.getRootKeyB64());
        // For each nullable column, a null field becomes SQL NULL, and the readers turn that NULL
        // back into a Java null through their isNull check.
        if (entity.getTheirKnownKeyJwk() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTheirKnownKeyJwk());
        }
        if (entity.getSendMixedKeyJwk() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSendMixedKeyJwk());
        }
        if (entity.getMyRatchetPrivateJwk() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getMyRatchetPrivateJwk());
        }
        if (entity.getMyRatchetPublicJwk() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getMyRatchetPublicJwk());
        }
        statement.bindLong(11, entity.getRecvChainGeneration());
        // skippedKeysJson is stored as an opaque string: it is neither parsed nor checked here, so
        // malformed text is saved exactly as given.
        statement.bindString(12, entity.getSkippedKeysJson());
      }
    };
    // This compiled DELETE is shared across calls, so acquire and release must be paired, as
    // delete does in its finally block.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ratchet_state WHERE peerUsername = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final RatchetStateEntity state,
      final Continuation<? super Unit> $completion) {
    // The write runs on Room's transaction executor and commits only after
    // setTransactionSuccessful. An exception rolls back and leaves the table as it was.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRatchetStateEntity.insert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String peer, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The peer name is bound before the transaction opens. A peer with no row deletes nothing
        // and returns normally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, peer);
        try {
          __db.beginTransaction();
          try {
            // The count of removed rows is discarded, so callers cannot tell whether a row
            // existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release runs even when the delete throws, so a failure cannot leave the shared
          // statement held.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<RatchetStateEntity>> $completion) {
    // There is no WHERE or ORDER BY, so rows come back in whatever order SQLite returns them. An
    // empty table yields an empty list, never null.
    final String _sql = "SELECT * FROM ratchet_state";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Ties the read to the caller's coroutine, so cancelling the coroutine can abort the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RatchetStateEntity>>() {
      @Override
      public List<RatchetStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Positions are looked up by name once per query. A missing column throws
          // IllegalArgumentException before any row is turned into an entity.
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfSendChainB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "sendChainB64");
          final int _cursorIndexOfSendIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sendIndex");
          final int _cursorIndexOfRecvChainB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "recvChainB64");
          final int _cursorIndexOfRecvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "recvIndex");
          final int _cursorIndexOfRootKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "rootKeyB64");
          final int _cursorIndexOfTheirKnownKeyJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "theirKnownKeyJwk");
          final int _cursorIndexOfSendMixedKeyJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMixedKeyJwk");
          final int _cursorIndexOfMyRatchetPrivateJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "myRatchetPrivateJwk");
          final int _cursorIndexOfMyRatchetPublicJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "myRatchetPublicJwk");
          final int _cursorIndexOfRecvChainGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "recvChainGeneration");
          final int _cursorIndexOfSkippedKeysJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skippedKeysJson");
          // The list is sized from the row count, so it does not need to grow while it is filled.
          final List<RatchetStateEntity> _result = new ArrayList<RatchetStateEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RatchetStateEntity _item;
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final String _tmpSendChainB64;
            _tmpSendChainB64 = _cursor.getString(_cursorIndexOfSendChainB64);
            final int _tmpSendIndex;
            _tmpSendIndex = _cursor.getInt(_cursorIndexOfSendIndex);
            final String _tmpRecvChainB64;
            _tmpRecvChainB64 = _cursor.getString(_cursorIndexOfRecvChainB64);
            final int _tmpRecvIndex;
            _tmpRecvIndex = _cursor.getInt(_cursorIndexOfRecvIndex);
            final String _tmpRootKeyB64;
            _tmpRootKeyB64 = _cursor.getString(_cursorIndexOfRootKeyB64);
            final String _tmpTheirKnownKeyJwk;
            // isNull is checked first, so an SQL NULL in this column becomes a Java null rather
            // than depending on how getString handles NULL.
            if (_cursor.isNull(_cursorIndexOfTheirKnownKeyJwk)) {
              _tmpTheirKnownKeyJwk = null;
            } else {
              _tmpTheirKnownKeyJwk = _cursor.getString(_cursorIndexOfTheirKnownKeyJwk);
            }
            final String _tmpSendMixedKeyJwk;
            if (_cursor.isNull(_cursorIndexOfSendMixedKeyJwk)) {
              _tmpSendMixedKeyJwk = null;
            } else {
              _tmpSendMixedKeyJwk = _cursor.getString(_cursorIndexOfSendMixedKeyJwk);
            }
            final String _tmpMyRatchetPrivateJwk;
            if (_cursor.isNull(_cursorIndexOfMyRatchetPrivateJwk)) {
              _tmpMyRatchetPrivateJwk = null;
            } else {
              _tmpMyRatchetPrivateJwk = _cursor.getString(_cursorIndexOfMyRatchetPrivateJwk);
            }
            final String _tmpMyRatchetPublicJwk;
            if (_cursor.isNull(_cursorIndexOfMyRatchetPublicJwk)) {
              _tmpMyRatchetPublicJwk = null;
            } else {
              _tmpMyRatchetPublicJwk = _cursor.getString(_cursorIndexOfMyRatchetPublicJwk);
            }
            final int _tmpRecvChainGeneration;
            _tmpRecvChainGeneration = _cursor.getInt(_cursorIndexOfRecvChainGeneration);
            final String _tmpSkippedKeysJson;
            _tmpSkippedKeysJson = _cursor.getString(_cursorIndexOfSkippedKeysJson);
            // The arguments follow the insert column order. Because most fields are Strings,
            // putting two of them in the wrong order would compile and silently swap their values.
            _item = new RatchetStateEntity(_tmpPeerUsername,_tmpSendChainB64,_tmpSendIndex,_tmpRecvChainB64,_tmpRecvIndex,_tmpRootKeyB64,_tmpTheirKnownKeyJwk,_tmpSendMixedKeyJwk,_tmpMyRatchetPrivateJwk,_tmpMyRatchetPublicJwk,_tmpRecvChainGeneration,_tmpSkippedKeysJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This statement is used only once, so it goes back to Room's pool after the cursor
          // closes, whether or not reading succeeded.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String peer, final Continuation<? super RatchetStateEntity> $completion) {
    // There is no LIMIT, so if several rows matched, moveToFirst below would read only the first
    // of them.
    final String _sql = "SELECT * FROM ratchet_state WHERE peerUsername = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RatchetStateEntity>() {
      @Override
      public RatchetStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfSendChainB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "sendChainB64");
          final int _cursorIndexOfSendIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sendIndex");
          final int _cursorIndexOfRecvChainB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "recvChainB64");
          final int _cursorIndexOfRecvIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "recvIndex");
          final int _cursorIndexOfRootKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "rootKeyB64");
          final int _cursorIndexOfTheirKnownKeyJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "theirKnownKeyJwk");
          final int _cursorIndexOfSendMixedKeyJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMixedKeyJwk");
          final int _cursorIndexOfMyRatchetPrivateJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "myRatchetPrivateJwk");
          final int _cursorIndexOfMyRatchetPublicJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "myRatchetPublicJwk");
          final int _cursorIndexOfRecvChainGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "recvChainGeneration");
          final int _cursorIndexOfSkippedKeysJson = CursorUtil.getColumnIndexOrThrow(_cursor, "skippedKeysJson");
          final RatchetStateEntity _result;
          // An unknown peer leaves the cursor empty, so the result is null rather than an
          // exception, and callers must handle that case.
          if (_cursor.moveToFirst()) {
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final String _tmpSendChainB64;
            _tmpSendChainB64 = _cursor.getString(_cursorIndexOfSendChainB64);
            final int _tmpSendIndex;
            _tmpSendIndex = _cursor.getInt(_cursorIndexOfSendIndex);
            final String _tmpRecvChainB64;
            _tmpRecvChainB64 = _cursor.getString(_cursorIndexOfRecvChainB64);
            final int _tmpRecvIndex;
            _tmpRecvIndex = _cursor.getInt(_cursorIndexOfRecvIndex);
            final String _tmpRootKeyB64;
            _tmpRootKeyB64 = _cursor.getString(_cursorIndexOfRootKeyB64);
            final String _tmpTheirKnownKeyJwk;
            if (_cursor.isNull(_cursorIndexOfTheirKnownKeyJwk)) {
              _tmpTheirKnownKeyJwk = null;
            } else {
              _tmpTheirKnownKeyJwk = _cursor.getString(_cursorIndexOfTheirKnownKeyJwk);
            }
            final String _tmpSendMixedKeyJwk;
            if (_cursor.isNull(_cursorIndexOfSendMixedKeyJwk)) {
              _tmpSendMixedKeyJwk = null;
            } else {
              _tmpSendMixedKeyJwk = _cursor.getString(_cursorIndexOfSendMixedKeyJwk);
            }
            final String _tmpMyRatchetPrivateJwk;
            if (_cursor.isNull(_cursorIndexOfMyRatchetPrivateJwk)) {
              _tmpMyRatchetPrivateJwk = null;
            } else {
              _tmpMyRatchetPrivateJwk = _cursor.getString(_cursorIndexOfMyRatchetPrivateJwk);
            }
            final String _tmpMyRatchetPublicJwk;
            if (_cursor.isNull(_cursorIndexOfMyRatchetPublicJwk)) {
              _tmpMyRatchetPublicJwk = null;
            } else {
              _tmpMyRatchetPublicJwk = _cursor.getString(_cursorIndexOfMyRatchetPublicJwk);
            }
            final int _tmpRecvChainGeneration;
            _tmpRecvChainGeneration = _cursor.getInt(_cursorIndexOfRecvChainGeneration);
            final String _tmpSkippedKeysJson;
            _tmpSkippedKeysJson = _cursor.getString(_cursorIndexOfSkippedKeysJson);
            _result = new RatchetStateEntity(_tmpPeerUsername,_tmpSendChainB64,_tmpSendIndex,_tmpRecvChainB64,_tmpRecvIndex,_tmpRootKeyB64,_tmpTheirKnownKeyJwk,_tmpSendMixedKeyJwk,_tmpMyRatchetPrivateJwk,_tmpMyRatchetPublicJwk,_tmpRecvChainGeneration,_tmpSkippedKeysJson);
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

  // Returns an empty list: all twelve columns map straight to String or int, so no type converters
  // are involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
