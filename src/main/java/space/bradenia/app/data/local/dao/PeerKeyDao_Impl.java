/*
 * Stores and loads peer public keys in the Room table peer_keys, one row per username. Writes pass
 * through an insertion adapter whose bind step maps the entity's four fields onto the statement
 * parameters, and they run inside a transaction. Reads bind the username into a pooled query and
 * turn the one matching row back into a PeerKeyEntity, or null if there is none. Both methods take
 * a Continuation and hand their work to CoroutinesRoom.execute, so callers use them as suspend
 * functions.
 */
package space.bradenia.app.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import space.bradenia.app.data.local.entity.PeerKeyEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PeerKeyDao_Impl implements PeerKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PeerKeyEntity> __insertionAdapterOfPeerKeyEntity;

  public PeerKeyDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter holds the insert statement and rebinds it on each call, so its bind order must
    // match the column list in createQuery.
    this.__insertionAdapterOfPeerKeyEntity = new EntityInsertionAdapter<PeerKeyEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE keeps one row per username; a new key overwrites the stored one.
        return "INSERT OR REPLACE INTO `peer_keys` (`username`,`publicKeyJwkJson`,`fingerprint`,`keyChangedUnacked`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PeerKeyEntity entity) {
        statement.bindString(1, entity.getUsername());
        statement.bindString(2, entity.getPublicKeyJwkJson());
        statement.bindString(3, entity.getFingerprint());
        // SQLite has no boolean type, so the flag is stored as 1 or 0; get reads any nonzero value
        // back as true.
        final int _tmp = entity.getKeyChangedUnacked() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
  }

  @Override
  public Object upsert(final PeerKeyEntity entity, final Continuation<? super Unit> $completion) {
    // The true argument marks this as a write inside a transaction, so the callable runs off the
    // caller's thread while the coroutine waits.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPeerKeyEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String username, final Continuation<? super PeerKeyEntity> $completion) {
    final String _sql = "SELECT * FROM peer_keys WHERE username = ? LIMIT 1";
    // The query is taken from a shared pool with one argument slot, and the finally block below
    // must give it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, username);
    // Cancelling the calling coroutine triggers this signal, which can stop the query while it
    // runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PeerKeyEntity>() {
      @Override
      public PeerKeyEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A missing column throws here rather than producing wrong fields.
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPublicKeyJwkJson = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyJwkJson");
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfKeyChangedUnacked = CursorUtil.getColumnIndexOrThrow(_cursor, "keyChangedUnacked");
          final PeerKeyEntity _result;
          // An empty cursor means no row for this username, so the method returns null instead of
          // throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpPublicKeyJwkJson;
            _tmpPublicKeyJwkJson = _cursor.getString(_cursorIndexOfPublicKeyJwkJson);
            final String _tmpFingerprint;
            _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            final boolean _tmpKeyChangedUnacked;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfKeyChangedUnacked);
            _tmpKeyChangedUnacked = _tmp != 0;
            _result = new PeerKeyEntity(_tmpUsername,_tmpPublicKeyJwkJson,_tmpFingerprint,_tmpKeyChangedUnacked);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the statement goes back to the pool, on both success and
          // failure.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns no converters, because every column maps to a string or an integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
