/*
 * Reads and writes chat messages in the messages table and deletion records in deleted_message_ids
 * through Room. Writes run on Room's coroutine helper, each in its own transaction. They use
 * either the insert adapters, which write whole rows with INSERT OR REPLACE, or shared statements
 * that change one or two columns or delete rows. Reads map each row into a MessageEntity with the
 * same column lookups and null checks. The two observe methods return Flows that rerun their query
 * after changes to messages, while every other read runs once. Most message reads sort by the
 * server time string, falling back to a time built from createdAtLocal when that string is empty.
 */
package space.bradenia.app.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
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

import space.bradenia.app.data.local.entity.MessageEntity;
import space.bradenia.app.data.local.entity.TombstoneEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // This single handle backs every adapter, shared statement, transaction and query in this class.
  // The Flow queries also name their table to it, so that committed changes can trigger a new
  // emission.
  private final RoomDatabase __db;

  // Both upsert and upsertAll use this adapter, so the column list and bind order below serve the
  // single path and the batch path alike.
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  // Writes deletion records, a message id plus a deletion time, into deleted_message_ids.
  // insertTombstone is the only method here that uses it.
  private final EntityInsertionAdapter<TombstoneEntity> __insertionAdapterOfTombstoneEntity;

  // The four shared statements below are compiled once and lent out by acquire. Each method binds
  // its arguments, runs its statement in a transaction, then releases the statement in a finally
  // block so that the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateReactions;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForPeer;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDeliveryStatus;

  public MessageDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The constructor itself touches no table. Each adapter and statement only stores its SQL
    // text, which is compiled when the statement is first acquired.
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE deletes and reinserts a row with the same id, so every column takes the
        // entity's value.
        return "INSERT OR REPLACE INTO `messages` (`id`,`peerUsername`,`isGroup`,`senderUsername`,`direction`,`timeIso`,`text`,`status`,`delivered`,`read`,`messageType`,`mediaPath`,`localMediaPath`,`mimeType`,`fileName`,`durationSeconds`,`ratchetIndex`,`clientMsgId`,`dhPublicKey`,`dhStepped`,`dhGen`,`dhGenKey`,`msgKeyB64`,`ivB64`,`authTagB64`,`replyToId`,`replyFrom`,`replyPreview`,`replyKind`,`reactions`,`createdAtLocal`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final MessageEntity entity) {
        // Booleans are stored as 1 or 0; nullable columns are bound as NULL when absent.
        statement.bindString(1, entity.getId());
        // peerUsername is bound for every row. It is the value that the per-peer reads, deletes
        // and Flows below filter on.
        statement.bindString(2, entity.getPeerUsername());
        final int _tmp = entity.isGroup() ? 1 : 0;
        statement.bindLong(3, _tmp);
        if (entity.getSenderUsername() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSenderUsername());
        }
        // direction, timeIso, status and messageType are bound without a null check, so the entity
        // must hold a string for each. timeIso may be the empty string, which the read queries
        // treat as having no server time.
        statement.bindString(5, entity.getDirection());
        statement.bindString(6, entity.getTimeIso());
        if (entity.getText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getText());
        }
        statement.bindString(8, entity.getStatus());
        final int _tmp_1 = entity.getDelivered() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        final int _tmp_2 = entity.getRead() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        statement.bindString(11, entity.getMessageType());
        if (entity.getMediaPath() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMediaPath());
        }
        if (entity.getLocalMediaPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getLocalMediaPath());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getMimeType());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getFileName());
        }
        // The nullable Integer columns are checked before bindLong because unboxing a null would
        // throw. A null duration or ratchet index is stored as SQL NULL, not as 0.
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getDurationSeconds());
        }
        if (entity.getRatchetIndex() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getRatchetIndex());
        }
        if (entity.getClientMsgId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getClientMsgId());
        }
        if (entity.getDhPublicKey() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getDhPublicKey());
        }
        // dhStepped is a plain boolean and is always stored as 1 or 0, while dhGen beside it stays
        // nullable. The read side rebuilds dhStepped as true for any non-zero value.
        final int _tmp_3 = entity.getDhStepped() ? 1 : 0;
        statement.bindLong(20, _tmp_3);
        if (entity.getDhGen() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getDhGen());
        }
        if (entity.getDhGenKey() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getDhGenKey());
        }
        if (entity.getMsgKeyB64() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getMsgKeyB64());
        }
        if (entity.getIvB64() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getIvB64());
        }
        if (entity.getAuthTagB64() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getAuthTagB64());
        }
        if (entity.getReplyToId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getReplyToId());
        }
        if (entity.getReplyFrom() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getReplyFrom());
        }
        if (entity.getReplyPreview() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getReplyPreview());
        }
        if (entity.getReplyKind() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getReplyKind());
        }
        if (entity.getReactions() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getReactions());
        }
        // createdAtLocal is always bound. The read queries divide it by 1000 and render it as Unix
        // seconds, so it is expected in milliseconds; for example, 1500 becomes 1.5 seconds past
        // the epoch.
        statement.bindLong(31, entity.getCreatedAtLocal());
      }
    };
    this.__insertionAdapterOfTombstoneEntity = new EntityInsertionAdapter<TombstoneEntity>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a tombstone that clashes with a unique key of the table replaces the
        // stored row instead of failing the insert.
        return "INSERT OR REPLACE INTO `deleted_message_ids` (`msgId`,`deletedAtIso`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final TombstoneEntity entity) {
        // Both tombstone fields are required strings. getLatestTombstoneCheckpoint later compares
        // deletedAtIso as text, so the format of that string decides which record counts as
        // latest.
        statement.bindString(1, entity.getMsgId());
        statement.bindString(2, entity.getDeletedAtIso());
      }
    };
    this.__preparedStmtOfUpdateReactions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the reactions column of the row with that id changes. Every other column keeps its
        // stored value, which a full upsert would not do.
        final String _query = "UPDATE messages SET reactions = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllForPeer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every message stored under the given peer. No tombstones are written here, so
        // deletion records for these rows must be added separately if they are needed.
        final String _query = "DELETE FROM messages WHERE peerUsername = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeliveryStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets both flags in one statement, overwriting each one regardless of its current value.
        final String _query = "UPDATE messages SET delivered = ?, `read` = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final MessageEntity message, final Continuation<? super Unit> $completion) {
    // Because the row is rewritten whole, a caller changing one field must pass an entity that
    // carries all the other fields too. Otherwise it should use updateReactions or
    // updateDeliveryStatus for those columns.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // endTransaction in the finally block commits only after setTransactionSuccessful. An
        // exception from insert, such as a NOT NULL failure, rolls the write back and propagates
        // to the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfMessageEntity.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<MessageEntity> messages,
      final Continuation<? super Unit> $completion) {
    // Entries are inserted in list order, so when two entries share the id 'a', the later one is
    // what remains. An empty list opens and commits a transaction with no writes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction, so a failure leaves none of it.
          __insertionAdapterOfMessageEntity.insert(messages);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTombstone(final TombstoneEntity tombstone,
      final Continuation<? super Unit> $completion) {
    // Only the deletion record is written. The message row itself is not touched by this method.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // A single insert runs in its own transaction, so it is committed as soon as this call
        // returns.
        __db.beginTransaction();
        try {
          __insertionAdapterOfTombstoneEntity.insert(tombstone);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Room's withTransaction suspends until the interface's default body completes. If that body
  // throws, every write it made is rolled back and the exception reaches the caller.
  @Override
  public Object applyTombstone(final String msgId, final String deletedAtIso,
      final Continuation<? super Unit> $completion) {
    // The interface's default body runs inside one Room transaction, as @Transaction asks.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MessageDao.DefaultImpls.applyTombstone(MessageDao_Impl.this, msgId, deletedAtIso, __cont), $completion);
  }

  @Override
  public Object updateReactions(final String msgId, final String reactionsJson,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Arguments bind in placeholder order: the reactions JSON fills the SET clause at position
        // 1, and the message id fills the WHERE clause at position 2.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReactions.acquire();
        int _argIndex = 1;
        // A null JSON clears the reactions column.
        if (reactionsJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reactionsJson);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, msgId);
        try {
          __db.beginTransaction();
          try {
            // An id with no row updates nothing, and no error is raised. The affected-row count is
            // not returned to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateReactions.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final String msgId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Deletes one message by id, and a missing id deletes nothing. No tombstone is written, so
        // keeping a record of the deletion needs a separate insertTombstone call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, msgId);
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
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllForPeer(final String peer, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // All rows whose peerUsername matches are removed by one statement in one transaction. An
        // observer of that conversation therefore sees them disappear in a single change rather
        // than one by one.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForPeer.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, peer);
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
          __preparedStmtOfDeleteAllForPeer.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateDeliveryStatus(final String msgId, final boolean delivered,
      final boolean read, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // delivered and read become 1 or 0 at positions 1 and 2. For example, delivered=true and
        // read=false writes 1 and 0, which clears a read flag that was set before, since both
        // columns are always overwritten.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeliveryStatus.acquire();
        int _argIndex = 1;
        final int _tmp = delivered ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        final int _tmp_1 = read ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_1);
        _argIndex = 3;
        _stmt.bindString(_argIndex, msgId);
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
          __preparedStmtOfUpdateDeliveryStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<MessageEntity>> observeConversation(final String peer) {
    // The sort key is timeIso, but NULLIF turns an empty timeIso into NULL, so COALESCE falls back
    // to createdAtLocal rendered by strftime with milliseconds. For example, createdAtLocal 1500
    // becomes 1.5 seconds, printed with a seconds field of 01.500 followed by Z. Keys compare as
    // text, newest first. LIMIT 50 keeps only the 50 greatest keys, so older rows are reachable
    // only through getAllForPeerOnce or getAllMessages.
    final String _sql = "SELECT * FROM messages WHERE peerUsername = ? ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC LIMIT 50";
    // The query object comes from Room's pool with room for one argument. It stays bound to this
    // peer for as long as the Flow exists.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    // Passing the messages table makes the Flow run this callable again and emit a fresh list
    // after each committed change to that table. The false flag means the read is not wrapped in a
    // transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Each emission opens a new cursor over the same bound statement, so the peer argument is
        // fixed for the life of the Flow.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on every emission. A missing column throws here
          // instead of mapping values into the wrong fields.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTimeIso = CursorUtil.getColumnIndexOrThrow(_cursor, "timeIso");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
          final int _cursorIndexOfLocalMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localMediaPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfRatchetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ratchetIndex");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhStepped = CursorUtil.getColumnIndexOrThrow(_cursor, "dhStepped");
          final int _cursorIndexOfDhGen = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGen");
          final int _cursorIndexOfDhGenKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGenKey");
          final int _cursorIndexOfMsgKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "msgKeyB64");
          final int _cursorIndexOfIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "ivB64");
          final int _cursorIndexOfAuthTagB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "authTagB64");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "replyFrom");
          final int _cursorIndexOfReplyPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "replyPreview");
          final int _cursorIndexOfReplyKind = CursorUtil.getColumnIndexOrThrow(_cursor, "replyKind");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final int _cursorIndexOfCreatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtLocal");
          // The list is sized from the cursor's row count, which is at most 50 here because of the
          // LIMIT.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            // Any non-zero stored value reads as true, not only 1.
            _tmpIsGroup = _tmp != 0;
            final String _tmpSenderUsername;
            // Nullable text columns are checked with isNull, so that SQL NULL comes back as a Java
            // null and not as whatever getString returns for NULL.
            if (_cursor.isNull(_cursorIndexOfSenderUsername)) {
              _tmpSenderUsername = null;
            } else {
              _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTimeIso;
            // timeIso is read without a null check. For rows still waiting for a server time it
            // comes back as the empty string, not null.
            _tmpTimeIso = _cursor.getString(_cursorIndexOfTimeIso);
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpDelivered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDelivered);
            _tmpDelivered = _tmp_1 != 0;
            final boolean _tmpRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_2 != 0;
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpMediaPath;
            if (_cursor.isNull(_cursorIndexOfMediaPath)) {
              _tmpMediaPath = null;
            } else {
              _tmpMediaPath = _cursor.getString(_cursorIndexOfMediaPath);
            }
            final String _tmpLocalMediaPath;
            if (_cursor.isNull(_cursorIndexOfLocalMediaPath)) {
              _tmpLocalMediaPath = null;
            } else {
              _tmpLocalMediaPath = _cursor.getString(_cursorIndexOfLocalMediaPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Integer _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              // isNull is checked first because getInt on a NULL column yields 0. Without the
              // check, a missing duration would turn into a duration of zero seconds.
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            }
            final Integer _tmpRatchetIndex;
            if (_cursor.isNull(_cursorIndexOfRatchetIndex)) {
              _tmpRatchetIndex = null;
            } else {
              _tmpRatchetIndex = _cursor.getInt(_cursorIndexOfRatchetIndex);
            }
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfDhPublicKey)) {
              _tmpDhPublicKey = null;
            } else {
              _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            }
            final boolean _tmpDhStepped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDhStepped);
            _tmpDhStepped = _tmp_3 != 0;
            final Integer _tmpDhGen;
            if (_cursor.isNull(_cursorIndexOfDhGen)) {
              _tmpDhGen = null;
            } else {
              _tmpDhGen = _cursor.getInt(_cursorIndexOfDhGen);
            }
            final String _tmpDhGenKey;
            if (_cursor.isNull(_cursorIndexOfDhGenKey)) {
              _tmpDhGenKey = null;
            } else {
              _tmpDhGenKey = _cursor.getString(_cursorIndexOfDhGenKey);
            }
            final String _tmpMsgKeyB64;
            if (_cursor.isNull(_cursorIndexOfMsgKeyB64)) {
              _tmpMsgKeyB64 = null;
            } else {
              _tmpMsgKeyB64 = _cursor.getString(_cursorIndexOfMsgKeyB64);
            }
            final String _tmpIvB64;
            if (_cursor.isNull(_cursorIndexOfIvB64)) {
              _tmpIvB64 = null;
            } else {
              _tmpIvB64 = _cursor.getString(_cursorIndexOfIvB64);
            }
            final String _tmpAuthTagB64;
            if (_cursor.isNull(_cursorIndexOfAuthTagB64)) {
              _tmpAuthTagB64 = null;
            } else {
              _tmpAuthTagB64 = _cursor.getString(_cursorIndexOfAuthTagB64);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyFrom;
            if (_cursor.isNull(_cursorIndexOfReplyFrom)) {
              _tmpReplyFrom = null;
            } else {
              _tmpReplyFrom = _cursor.getString(_cursorIndexOfReplyFrom);
            }
            final String _tmpReplyPreview;
            if (_cursor.isNull(_cursorIndexOfReplyPreview)) {
              _tmpReplyPreview = null;
            } else {
              _tmpReplyPreview = _cursor.getString(_cursorIndexOfReplyPreview);
            }
            final String _tmpReplyKind;
            if (_cursor.isNull(_cursorIndexOfReplyKind)) {
              _tmpReplyKind = null;
            } else {
              _tmpReplyKind = _cursor.getString(_cursorIndexOfReplyKind);
            }
            final String _tmpReactions;
            if (_cursor.isNull(_cursorIndexOfReactions)) {
              _tmpReactions = null;
            } else {
              _tmpReactions = _cursor.getString(_cursorIndexOfReactions);
            }
            final long _tmpCreatedAtLocal;
            _tmpCreatedAtLocal = _cursor.getLong(_cursorIndexOfCreatedAtLocal);
            // The arguments follow the entity constructor's order. Swapping two adjacent String
            // arguments would still compile, but it would hand values to the wrong properties and
            // carry them into the table on the next upsert.
            _item = new MessageEntity(_tmpId,_tmpPeerUsername,_tmpIsGroup,_tmpSenderUsername,_tmpDirection,_tmpTimeIso,_tmpText,_tmpStatus,_tmpDelivered,_tmpRead,_tmpMessageType,_tmpMediaPath,_tmpLocalMediaPath,_tmpMimeType,_tmpFileName,_tmpDurationSeconds,_tmpRatchetIndex,_tmpClientMsgId,_tmpDhPublicKey,_tmpDhStepped,_tmpDhGen,_tmpDhGenKey,_tmpMsgKeyB64,_tmpIvB64,_tmpAuthTagB64,_tmpReplyToId,_tmpReplyFrom,_tmpReplyPreview,_tmpReplyKind,_tmpReactions,_tmpCreatedAtLocal);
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
  public Flow<List<MessageEntity>> observeSharedMedia(final String peer) {
    // Uses the same newest-first sort key as observeConversation, but with no LIMIT and only for
    // rows whose mediaPath is not NULL. A row whose mediaPath is the empty string still passes
    // this filter.
    final String _sql = "SELECT * FROM messages WHERE peerUsername = ? AND mediaPath IS NOT NULL ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    // The Flow reruns after each committed change to messages, including changes that set or clear
    // a mediaPath, so a message can enter or leave this list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTimeIso = CursorUtil.getColumnIndexOrThrow(_cursor, "timeIso");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
          final int _cursorIndexOfLocalMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localMediaPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfRatchetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ratchetIndex");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhStepped = CursorUtil.getColumnIndexOrThrow(_cursor, "dhStepped");
          final int _cursorIndexOfDhGen = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGen");
          final int _cursorIndexOfDhGenKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGenKey");
          final int _cursorIndexOfMsgKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "msgKeyB64");
          final int _cursorIndexOfIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "ivB64");
          final int _cursorIndexOfAuthTagB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "authTagB64");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "replyFrom");
          final int _cursorIndexOfReplyPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "replyPreview");
          final int _cursorIndexOfReplyKind = CursorUtil.getColumnIndexOrThrow(_cursor, "replyKind");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final int _cursorIndexOfCreatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtLocal");
          // Unlike observeConversation, this list has no upper bound; its size follows the number
          // of media rows for the peer.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpSenderUsername;
            if (_cursor.isNull(_cursorIndexOfSenderUsername)) {
              _tmpSenderUsername = null;
            } else {
              _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTimeIso;
            _tmpTimeIso = _cursor.getString(_cursorIndexOfTimeIso);
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpDelivered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDelivered);
            _tmpDelivered = _tmp_1 != 0;
            final boolean _tmpRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_2 != 0;
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpMediaPath;
            // The WHERE clause guarantees a non-NULL mediaPath in these rows, so this read always
            // takes the getString branch here.
            if (_cursor.isNull(_cursorIndexOfMediaPath)) {
              _tmpMediaPath = null;
            } else {
              _tmpMediaPath = _cursor.getString(_cursorIndexOfMediaPath);
            }
            final String _tmpLocalMediaPath;
            if (_cursor.isNull(_cursorIndexOfLocalMediaPath)) {
              _tmpLocalMediaPath = null;
            } else {
              _tmpLocalMediaPath = _cursor.getString(_cursorIndexOfLocalMediaPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Integer _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            }
            final Integer _tmpRatchetIndex;
            if (_cursor.isNull(_cursorIndexOfRatchetIndex)) {
              _tmpRatchetIndex = null;
            } else {
              _tmpRatchetIndex = _cursor.getInt(_cursorIndexOfRatchetIndex);
            }
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfDhPublicKey)) {
              _tmpDhPublicKey = null;
            } else {
              _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            }
            final boolean _tmpDhStepped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDhStepped);
            _tmpDhStepped = _tmp_3 != 0;
            final Integer _tmpDhGen;
            if (_cursor.isNull(_cursorIndexOfDhGen)) {
              _tmpDhGen = null;
            } else {
              _tmpDhGen = _cursor.getInt(_cursorIndexOfDhGen);
            }
            final String _tmpDhGenKey;
            if (_cursor.isNull(_cursorIndexOfDhGenKey)) {
              _tmpDhGenKey = null;
            } else {
              _tmpDhGenKey = _cursor.getString(_cursorIndexOfDhGenKey);
            }
            final String _tmpMsgKeyB64;
            if (_cursor.isNull(_cursorIndexOfMsgKeyB64)) {
              _tmpMsgKeyB64 = null;
            } else {
              _tmpMsgKeyB64 = _cursor.getString(_cursorIndexOfMsgKeyB64);
            }
            final String _tmpIvB64;
            if (_cursor.isNull(_cursorIndexOfIvB64)) {
              _tmpIvB64 = null;
            } else {
              _tmpIvB64 = _cursor.getString(_cursorIndexOfIvB64);
            }
            final String _tmpAuthTagB64;
            if (_cursor.isNull(_cursorIndexOfAuthTagB64)) {
              _tmpAuthTagB64 = null;
            } else {
              _tmpAuthTagB64 = _cursor.getString(_cursorIndexOfAuthTagB64);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyFrom;
            if (_cursor.isNull(_cursorIndexOfReplyFrom)) {
              _tmpReplyFrom = null;
            } else {
              _tmpReplyFrom = _cursor.getString(_cursorIndexOfReplyFrom);
            }
            final String _tmpReplyPreview;
            if (_cursor.isNull(_cursorIndexOfReplyPreview)) {
              _tmpReplyPreview = null;
            } else {
              _tmpReplyPreview = _cursor.getString(_cursorIndexOfReplyPreview);
            }
            final String _tmpReplyKind;
            if (_cursor.isNull(_cursorIndexOfReplyKind)) {
              _tmpReplyKind = null;
            } else {
              _tmpReplyKind = _cursor.getString(_cursorIndexOfReplyKind);
            }
            final String _tmpReactions;
            if (_cursor.isNull(_cursorIndexOfReactions)) {
              _tmpReactions = null;
            } else {
              _tmpReactions = _cursor.getString(_cursorIndexOfReactions);
            }
            final long _tmpCreatedAtLocal;
            _tmpCreatedAtLocal = _cursor.getLong(_cursorIndexOfCreatedAtLocal);
            _item = new MessageEntity(_tmpId,_tmpPeerUsername,_tmpIsGroup,_tmpSenderUsername,_tmpDirection,_tmpTimeIso,_tmpText,_tmpStatus,_tmpDelivered,_tmpRead,_tmpMessageType,_tmpMediaPath,_tmpLocalMediaPath,_tmpMimeType,_tmpFileName,_tmpDurationSeconds,_tmpRatchetIndex,_tmpClientMsgId,_tmpDhPublicKey,_tmpDhStepped,_tmpDhGen,_tmpDhGenKey,_tmpMsgKeyB64,_tmpIvB64,_tmpAuthTagB64,_tmpReplyToId,_tmpReplyFrom,_tmpReplyPreview,_tmpReplyKind,_tmpReactions,_tmpCreatedAtLocal);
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
  public Object getAllForPeerOnce(final String peer,
      final Continuation<? super List<MessageEntity>> $completion) {
    // Returns the peer's whole history in one read, oldest first. It uses the same sort key as the
    // observers, but ascending and without LIMIT, so the first element has the smallest key.
    final String _sql = "SELECT * FROM messages WHERE peerUsername = ? ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    // The signal lets cancellation of the calling coroutine reach the running read. The false flag
    // runs the read outside a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTimeIso = CursorUtil.getColumnIndexOrThrow(_cursor, "timeIso");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
          final int _cursorIndexOfLocalMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localMediaPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfRatchetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ratchetIndex");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhStepped = CursorUtil.getColumnIndexOrThrow(_cursor, "dhStepped");
          final int _cursorIndexOfDhGen = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGen");
          final int _cursorIndexOfDhGenKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGenKey");
          final int _cursorIndexOfMsgKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "msgKeyB64");
          final int _cursorIndexOfIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "ivB64");
          final int _cursorIndexOfAuthTagB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "authTagB64");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "replyFrom");
          final int _cursorIndexOfReplyPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "replyPreview");
          final int _cursorIndexOfReplyKind = CursorUtil.getColumnIndexOrThrow(_cursor, "replyKind");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final int _cursorIndexOfCreatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtLocal");
          // A peer with no messages yields an empty list, never null.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpSenderUsername;
            if (_cursor.isNull(_cursorIndexOfSenderUsername)) {
              _tmpSenderUsername = null;
            } else {
              _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTimeIso;
            _tmpTimeIso = _cursor.getString(_cursorIndexOfTimeIso);
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpDelivered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDelivered);
            _tmpDelivered = _tmp_1 != 0;
            final boolean _tmpRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_2 != 0;
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpMediaPath;
            if (_cursor.isNull(_cursorIndexOfMediaPath)) {
              _tmpMediaPath = null;
            } else {
              _tmpMediaPath = _cursor.getString(_cursorIndexOfMediaPath);
            }
            final String _tmpLocalMediaPath;
            if (_cursor.isNull(_cursorIndexOfLocalMediaPath)) {
              _tmpLocalMediaPath = null;
            } else {
              _tmpLocalMediaPath = _cursor.getString(_cursorIndexOfLocalMediaPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Integer _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            }
            final Integer _tmpRatchetIndex;
            if (_cursor.isNull(_cursorIndexOfRatchetIndex)) {
              _tmpRatchetIndex = null;
            } else {
              // The ratchet index keeps NULL as null, so a caller can tell a row with no index
              // from a row with index 0.
              _tmpRatchetIndex = _cursor.getInt(_cursorIndexOfRatchetIndex);
            }
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfDhPublicKey)) {
              _tmpDhPublicKey = null;
            } else {
              _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            }
            final boolean _tmpDhStepped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDhStepped);
            _tmpDhStepped = _tmp_3 != 0;
            final Integer _tmpDhGen;
            if (_cursor.isNull(_cursorIndexOfDhGen)) {
              _tmpDhGen = null;
            } else {
              _tmpDhGen = _cursor.getInt(_cursorIndexOfDhGen);
            }
            final String _tmpDhGenKey;
            if (_cursor.isNull(_cursorIndexOfDhGenKey)) {
              _tmpDhGenKey = null;
            } else {
              _tmpDhGenKey = _cursor.getString(_cursorIndexOfDhGenKey);
            }
            final String _tmpMsgKeyB64;
            if (_cursor.isNull(_cursorIndexOfMsgKeyB64)) {
              _tmpMsgKeyB64 = null;
            } else {
              _tmpMsgKeyB64 = _cursor.getString(_cursorIndexOfMsgKeyB64);
            }
            final String _tmpIvB64;
            if (_cursor.isNull(_cursorIndexOfIvB64)) {
              _tmpIvB64 = null;
            } else {
              _tmpIvB64 = _cursor.getString(_cursorIndexOfIvB64);
            }
            final String _tmpAuthTagB64;
            if (_cursor.isNull(_cursorIndexOfAuthTagB64)) {
              _tmpAuthTagB64 = null;
            } else {
              _tmpAuthTagB64 = _cursor.getString(_cursorIndexOfAuthTagB64);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyFrom;
            if (_cursor.isNull(_cursorIndexOfReplyFrom)) {
              _tmpReplyFrom = null;
            } else {
              _tmpReplyFrom = _cursor.getString(_cursorIndexOfReplyFrom);
            }
            final String _tmpReplyPreview;
            if (_cursor.isNull(_cursorIndexOfReplyPreview)) {
              _tmpReplyPreview = null;
            } else {
              _tmpReplyPreview = _cursor.getString(_cursorIndexOfReplyPreview);
            }
            final String _tmpReplyKind;
            if (_cursor.isNull(_cursorIndexOfReplyKind)) {
              _tmpReplyKind = null;
            } else {
              _tmpReplyKind = _cursor.getString(_cursorIndexOfReplyKind);
            }
            final String _tmpReactions;
            if (_cursor.isNull(_cursorIndexOfReactions)) {
              _tmpReactions = null;
            } else {
              _tmpReactions = _cursor.getString(_cursorIndexOfReactions);
            }
            final long _tmpCreatedAtLocal;
            _tmpCreatedAtLocal = _cursor.getLong(_cursorIndexOfCreatedAtLocal);
            _item = new MessageEntity(_tmpId,_tmpPeerUsername,_tmpIsGroup,_tmpSenderUsername,_tmpDirection,_tmpTimeIso,_tmpText,_tmpStatus,_tmpDelivered,_tmpRead,_tmpMessageType,_tmpMediaPath,_tmpLocalMediaPath,_tmpMimeType,_tmpFileName,_tmpDurationSeconds,_tmpRatchetIndex,_tmpClientMsgId,_tmpDhPublicKey,_tmpDhStepped,_tmpDhGen,_tmpDhGenKey,_tmpMsgKeyB64,_tmpIvB64,_tmpAuthTagB64,_tmpReplyToId,_tmpReplyFrom,_tmpReplyPreview,_tmpReplyKind,_tmpReactions,_tmpCreatedAtLocal);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object is released right after this single read because it is never run
          // again.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLatestForPeer(final String peer,
      final Continuation<? super MessageEntity> $completion) {
    // DESC with LIMIT 1 returns the row with the greatest sort key, or null when the peer has no
    // messages.
    final String _sql = "SELECT * FROM messages WHERE peerUsername = ? ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTimeIso = CursorUtil.getColumnIndexOrThrow(_cursor, "timeIso");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
          final int _cursorIndexOfLocalMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localMediaPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfRatchetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ratchetIndex");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhStepped = CursorUtil.getColumnIndexOrThrow(_cursor, "dhStepped");
          final int _cursorIndexOfDhGen = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGen");
          final int _cursorIndexOfDhGenKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGenKey");
          final int _cursorIndexOfMsgKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "msgKeyB64");
          final int _cursorIndexOfIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "ivB64");
          final int _cursorIndexOfAuthTagB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "authTagB64");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "replyFrom");
          final int _cursorIndexOfReplyPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "replyPreview");
          final int _cursorIndexOfReplyKind = CursorUtil.getColumnIndexOrThrow(_cursor, "replyKind");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final int _cursorIndexOfCreatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtLocal");
          final MessageEntity _result;
          // moveToFirst returns false on an empty result, which leads to the null return below.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpSenderUsername;
            if (_cursor.isNull(_cursorIndexOfSenderUsername)) {
              _tmpSenderUsername = null;
            } else {
              _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTimeIso;
            _tmpTimeIso = _cursor.getString(_cursorIndexOfTimeIso);
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpDelivered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDelivered);
            _tmpDelivered = _tmp_1 != 0;
            final boolean _tmpRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_2 != 0;
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpMediaPath;
            if (_cursor.isNull(_cursorIndexOfMediaPath)) {
              _tmpMediaPath = null;
            } else {
              _tmpMediaPath = _cursor.getString(_cursorIndexOfMediaPath);
            }
            final String _tmpLocalMediaPath;
            if (_cursor.isNull(_cursorIndexOfLocalMediaPath)) {
              _tmpLocalMediaPath = null;
            } else {
              _tmpLocalMediaPath = _cursor.getString(_cursorIndexOfLocalMediaPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Integer _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            }
            final Integer _tmpRatchetIndex;
            if (_cursor.isNull(_cursorIndexOfRatchetIndex)) {
              _tmpRatchetIndex = null;
            } else {
              _tmpRatchetIndex = _cursor.getInt(_cursorIndexOfRatchetIndex);
            }
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfDhPublicKey)) {
              _tmpDhPublicKey = null;
            } else {
              _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            }
            final boolean _tmpDhStepped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDhStepped);
            _tmpDhStepped = _tmp_3 != 0;
            final Integer _tmpDhGen;
            if (_cursor.isNull(_cursorIndexOfDhGen)) {
              _tmpDhGen = null;
            } else {
              _tmpDhGen = _cursor.getInt(_cursorIndexOfDhGen);
            }
            final String _tmpDhGenKey;
            if (_cursor.isNull(_cursorIndexOfDhGenKey)) {
              _tmpDhGenKey = null;
            } else {
              _tmpDhGenKey = _cursor.getString(_cursorIndexOfDhGenKey);
            }
            final String _tmpMsgKeyB64;
            if (_cursor.isNull(_cursorIndexOfMsgKeyB64)) {
              _tmpMsgKeyB64 = null;
            } else {
              _tmpMsgKeyB64 = _cursor.getString(_cursorIndexOfMsgKeyB64);
            }
            final String _tmpIvB64;
            if (_cursor.isNull(_cursorIndexOfIvB64)) {
              _tmpIvB64 = null;
            } else {
              _tmpIvB64 = _cursor.getString(_cursorIndexOfIvB64);
            }
            final String _tmpAuthTagB64;
            if (_cursor.isNull(_cursorIndexOfAuthTagB64)) {
              _tmpAuthTagB64 = null;
            } else {
              _tmpAuthTagB64 = _cursor.getString(_cursorIndexOfAuthTagB64);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyFrom;
            if (_cursor.isNull(_cursorIndexOfReplyFrom)) {
              _tmpReplyFrom = null;
            } else {
              _tmpReplyFrom = _cursor.getString(_cursorIndexOfReplyFrom);
            }
            final String _tmpReplyPreview;
            if (_cursor.isNull(_cursorIndexOfReplyPreview)) {
              _tmpReplyPreview = null;
            } else {
              _tmpReplyPreview = _cursor.getString(_cursorIndexOfReplyPreview);
            }
            final String _tmpReplyKind;
            if (_cursor.isNull(_cursorIndexOfReplyKind)) {
              _tmpReplyKind = null;
            } else {
              _tmpReplyKind = _cursor.getString(_cursorIndexOfReplyKind);
            }
            final String _tmpReactions;
            if (_cursor.isNull(_cursorIndexOfReactions)) {
              _tmpReactions = null;
            } else {
              _tmpReactions = _cursor.getString(_cursorIndexOfReactions);
            }
            final long _tmpCreatedAtLocal;
            // createdAtLocal is read with getLong, so the full millisecond value comes back
            // without being cut to int range.
            _tmpCreatedAtLocal = _cursor.getLong(_cursorIndexOfCreatedAtLocal);
            _result = new MessageEntity(_tmpId,_tmpPeerUsername,_tmpIsGroup,_tmpSenderUsername,_tmpDirection,_tmpTimeIso,_tmpText,_tmpStatus,_tmpDelivered,_tmpRead,_tmpMessageType,_tmpMediaPath,_tmpLocalMediaPath,_tmpMimeType,_tmpFileName,_tmpDurationSeconds,_tmpRatchetIndex,_tmpClientMsgId,_tmpDhPublicKey,_tmpDhStepped,_tmpDhGen,_tmpDhGenKey,_tmpMsgKeyB64,_tmpIvB64,_tmpAuthTagB64,_tmpReplyToId,_tmpReplyFrom,_tmpReplyPreview,_tmpReplyKind,_tmpReactions,_tmpCreatedAtLocal);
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

  @Override
  public Object getAllMessages(final Continuation<? super List<MessageEntity>> $completion) {
    // Covers every peer at once, so there is no argument to bind, and sorts newest first by the
    // same key. The whole table is loaded into memory as one list.
    final String _sql = "SELECT * FROM messages ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC";
    // Zero arguments: the pooled query object is taken only to carry the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTimeIso = CursorUtil.getColumnIndexOrThrow(_cursor, "timeIso");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
          final int _cursorIndexOfLocalMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localMediaPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfRatchetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ratchetIndex");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhStepped = CursorUtil.getColumnIndexOrThrow(_cursor, "dhStepped");
          final int _cursorIndexOfDhGen = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGen");
          final int _cursorIndexOfDhGenKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGenKey");
          final int _cursorIndexOfMsgKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "msgKeyB64");
          final int _cursorIndexOfIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "ivB64");
          final int _cursorIndexOfAuthTagB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "authTagB64");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "replyFrom");
          final int _cursorIndexOfReplyPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "replyPreview");
          final int _cursorIndexOfReplyKind = CursorUtil.getColumnIndexOrThrow(_cursor, "replyKind");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final int _cursorIndexOfCreatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtLocal");
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpSenderUsername;
            if (_cursor.isNull(_cursorIndexOfSenderUsername)) {
              _tmpSenderUsername = null;
            } else {
              _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTimeIso;
            _tmpTimeIso = _cursor.getString(_cursorIndexOfTimeIso);
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpDelivered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDelivered);
            _tmpDelivered = _tmp_1 != 0;
            final boolean _tmpRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_2 != 0;
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpMediaPath;
            if (_cursor.isNull(_cursorIndexOfMediaPath)) {
              _tmpMediaPath = null;
            } else {
              _tmpMediaPath = _cursor.getString(_cursorIndexOfMediaPath);
            }
            final String _tmpLocalMediaPath;
            if (_cursor.isNull(_cursorIndexOfLocalMediaPath)) {
              _tmpLocalMediaPath = null;
            } else {
              _tmpLocalMediaPath = _cursor.getString(_cursorIndexOfLocalMediaPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Integer _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            }
            final Integer _tmpRatchetIndex;
            if (_cursor.isNull(_cursorIndexOfRatchetIndex)) {
              _tmpRatchetIndex = null;
            } else {
              _tmpRatchetIndex = _cursor.getInt(_cursorIndexOfRatchetIndex);
            }
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfDhPublicKey)) {
              _tmpDhPublicKey = null;
            } else {
              _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            }
            final boolean _tmpDhStepped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDhStepped);
            _tmpDhStepped = _tmp_3 != 0;
            final Integer _tmpDhGen;
            if (_cursor.isNull(_cursorIndexOfDhGen)) {
              _tmpDhGen = null;
            } else {
              _tmpDhGen = _cursor.getInt(_cursorIndexOfDhGen);
            }
            final String _tmpDhGenKey;
            if (_cursor.isNull(_cursorIndexOfDhGenKey)) {
              _tmpDhGenKey = null;
            } else {
              _tmpDhGenKey = _cursor.getString(_cursorIndexOfDhGenKey);
            }
            final String _tmpMsgKeyB64;
            if (_cursor.isNull(_cursorIndexOfMsgKeyB64)) {
              _tmpMsgKeyB64 = null;
            } else {
              _tmpMsgKeyB64 = _cursor.getString(_cursorIndexOfMsgKeyB64);
            }
            final String _tmpIvB64;
            if (_cursor.isNull(_cursorIndexOfIvB64)) {
              _tmpIvB64 = null;
            } else {
              _tmpIvB64 = _cursor.getString(_cursorIndexOfIvB64);
            }
            final String _tmpAuthTagB64;
            if (_cursor.isNull(_cursorIndexOfAuthTagB64)) {
              _tmpAuthTagB64 = null;
            } else {
              _tmpAuthTagB64 = _cursor.getString(_cursorIndexOfAuthTagB64);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyFrom;
            if (_cursor.isNull(_cursorIndexOfReplyFrom)) {
              _tmpReplyFrom = null;
            } else {
              _tmpReplyFrom = _cursor.getString(_cursorIndexOfReplyFrom);
            }
            final String _tmpReplyPreview;
            if (_cursor.isNull(_cursorIndexOfReplyPreview)) {
              _tmpReplyPreview = null;
            } else {
              _tmpReplyPreview = _cursor.getString(_cursorIndexOfReplyPreview);
            }
            final String _tmpReplyKind;
            if (_cursor.isNull(_cursorIndexOfReplyKind)) {
              _tmpReplyKind = null;
            } else {
              _tmpReplyKind = _cursor.getString(_cursorIndexOfReplyKind);
            }
            final String _tmpReactions;
            if (_cursor.isNull(_cursorIndexOfReactions)) {
              _tmpReactions = null;
            } else {
              _tmpReactions = _cursor.getString(_cursorIndexOfReactions);
            }
            final long _tmpCreatedAtLocal;
            _tmpCreatedAtLocal = _cursor.getLong(_cursorIndexOfCreatedAtLocal);
            // Each row becomes a new entity. The list holds one entry per stored message, with no
            // filtering by peer.
            _item = new MessageEntity(_tmpId,_tmpPeerUsername,_tmpIsGroup,_tmpSenderUsername,_tmpDirection,_tmpTimeIso,_tmpText,_tmpStatus,_tmpDelivered,_tmpRead,_tmpMessageType,_tmpMediaPath,_tmpLocalMediaPath,_tmpMimeType,_tmpFileName,_tmpDurationSeconds,_tmpRatchetIndex,_tmpClientMsgId,_tmpDhPublicKey,_tmpDhStepped,_tmpDhGen,_tmpDhGenKey,_tmpMsgKeyB64,_tmpIvB64,_tmpAuthTagB64,_tmpReplyToId,_tmpReplyFrom,_tmpReplyPreview,_tmpReplyKind,_tmpReactions,_tmpCreatedAtLocal);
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
  public Object getById(final String msgId, final Continuation<? super MessageEntity> $completion) {
    // Looks up one message by id. LIMIT 1 stops at the first match, and a missing id yields null.
    final String _sql = "SELECT * FROM messages WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, msgId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTimeIso = CursorUtil.getColumnIndexOrThrow(_cursor, "timeIso");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
          final int _cursorIndexOfLocalMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localMediaPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfRatchetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ratchetIndex");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhStepped = CursorUtil.getColumnIndexOrThrow(_cursor, "dhStepped");
          final int _cursorIndexOfDhGen = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGen");
          final int _cursorIndexOfDhGenKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGenKey");
          final int _cursorIndexOfMsgKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "msgKeyB64");
          final int _cursorIndexOfIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "ivB64");
          final int _cursorIndexOfAuthTagB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "authTagB64");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "replyFrom");
          final int _cursorIndexOfReplyPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "replyPreview");
          final int _cursorIndexOfReplyKind = CursorUtil.getColumnIndexOrThrow(_cursor, "replyKind");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final int _cursorIndexOfCreatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtLocal");
          final MessageEntity _result;
          // Only the first row is examined. When no row has this id, the method returns null
          // instead of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpSenderUsername;
            if (_cursor.isNull(_cursorIndexOfSenderUsername)) {
              _tmpSenderUsername = null;
            } else {
              _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTimeIso;
            _tmpTimeIso = _cursor.getString(_cursorIndexOfTimeIso);
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpDelivered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDelivered);
            _tmpDelivered = _tmp_1 != 0;
            final boolean _tmpRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_2 != 0;
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpMediaPath;
            if (_cursor.isNull(_cursorIndexOfMediaPath)) {
              _tmpMediaPath = null;
            } else {
              _tmpMediaPath = _cursor.getString(_cursorIndexOfMediaPath);
            }
            final String _tmpLocalMediaPath;
            if (_cursor.isNull(_cursorIndexOfLocalMediaPath)) {
              _tmpLocalMediaPath = null;
            } else {
              _tmpLocalMediaPath = _cursor.getString(_cursorIndexOfLocalMediaPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Integer _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            }
            final Integer _tmpRatchetIndex;
            if (_cursor.isNull(_cursorIndexOfRatchetIndex)) {
              _tmpRatchetIndex = null;
            } else {
              _tmpRatchetIndex = _cursor.getInt(_cursorIndexOfRatchetIndex);
            }
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfDhPublicKey)) {
              _tmpDhPublicKey = null;
            } else {
              _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            }
            final boolean _tmpDhStepped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDhStepped);
            _tmpDhStepped = _tmp_3 != 0;
            final Integer _tmpDhGen;
            if (_cursor.isNull(_cursorIndexOfDhGen)) {
              _tmpDhGen = null;
            } else {
              _tmpDhGen = _cursor.getInt(_cursorIndexOfDhGen);
            }
            final String _tmpDhGenKey;
            if (_cursor.isNull(_cursorIndexOfDhGenKey)) {
              _tmpDhGenKey = null;
            } else {
              _tmpDhGenKey = _cursor.getString(_cursorIndexOfDhGenKey);
            }
            final String _tmpMsgKeyB64;
            if (_cursor.isNull(_cursorIndexOfMsgKeyB64)) {
              _tmpMsgKeyB64 = null;
            } else {
              _tmpMsgKeyB64 = _cursor.getString(_cursorIndexOfMsgKeyB64);
            }
            final String _tmpIvB64;
            if (_cursor.isNull(_cursorIndexOfIvB64)) {
              _tmpIvB64 = null;
            } else {
              _tmpIvB64 = _cursor.getString(_cursorIndexOfIvB64);
            }
            final String _tmpAuthTagB64;
            if (_cursor.isNull(_cursorIndexOfAuthTagB64)) {
              _tmpAuthTagB64 = null;
            } else {
              _tmpAuthTagB64 = _cursor.getString(_cursorIndexOfAuthTagB64);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyFrom;
            if (_cursor.isNull(_cursorIndexOfReplyFrom)) {
              _tmpReplyFrom = null;
            } else {
              _tmpReplyFrom = _cursor.getString(_cursorIndexOfReplyFrom);
            }
            final String _tmpReplyPreview;
            if (_cursor.isNull(_cursorIndexOfReplyPreview)) {
              _tmpReplyPreview = null;
            } else {
              _tmpReplyPreview = _cursor.getString(_cursorIndexOfReplyPreview);
            }
            final String _tmpReplyKind;
            if (_cursor.isNull(_cursorIndexOfReplyKind)) {
              _tmpReplyKind = null;
            } else {
              _tmpReplyKind = _cursor.getString(_cursorIndexOfReplyKind);
            }
            final String _tmpReactions;
            if (_cursor.isNull(_cursorIndexOfReactions)) {
              _tmpReactions = null;
            } else {
              _tmpReactions = _cursor.getString(_cursorIndexOfReactions);
            }
            final long _tmpCreatedAtLocal;
            _tmpCreatedAtLocal = _cursor.getLong(_cursorIndexOfCreatedAtLocal);
            _result = new MessageEntity(_tmpId,_tmpPeerUsername,_tmpIsGroup,_tmpSenderUsername,_tmpDirection,_tmpTimeIso,_tmpText,_tmpStatus,_tmpDelivered,_tmpRead,_tmpMessageType,_tmpMediaPath,_tmpLocalMediaPath,_tmpMimeType,_tmpFileName,_tmpDurationSeconds,_tmpRatchetIndex,_tmpClientMsgId,_tmpDhPublicKey,_tmpDhStepped,_tmpDhGen,_tmpDhGenKey,_tmpMsgKeyB64,_tmpIvB64,_tmpAuthTagB64,_tmpReplyToId,_tmpReplyFrom,_tmpReplyPreview,_tmpReplyKind,_tmpReactions,_tmpCreatedAtLocal);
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

  @Override
  public Object getLatestSyncTime(final String peer, final Continuation<? super String> $completion) {
    // Selects only timeIso and skips rows where it is the empty string, so messages without a
    // server time never count. Among the remaining rows the greatest string wins; for example,
    // between T09:15:00Z and T10:00:00Z with the same date part, the second is returned. If no row
    // qualifies, the result is null.
    final String _sql = "SELECT timeIso FROM messages WHERE peerUsername = ? AND timeIso IS NOT '' ORDER BY timeIso DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // timeIso is the only selected column, so it sits at index 0. A NULL there comes back
            // as null rather than as a string.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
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

  @Override
  public Object getLatestTombstoneCheckpoint(final Continuation<? super String> $completion) {
    // MAX compares deletedAtIso as text, so the greatest string counts as the latest. On an empty
    // table MAX is NULL and COALESCE substitutes the fixed epoch literal, so callers receive that
    // literal and not null.
    final String _sql = "SELECT COALESCE(MAX(deletedAtIso), '1970-01-01T00:00:00') FROM deleted_message_ids";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An aggregate always yields one row, so the epoch fallback arrives through COALESCE.
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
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

  @Override
  public Object getUnconfirmedOutgoingIds(final String peer,
      final Continuation<? super List<String>> $completion) {
    // Selects ids of rows whose direction is 'out' and whose timeIso is exactly the empty string.
    // A NULL timeIso would not match = '', so such a row would not be listed.
    final String _sql = "SELECT id FROM messages WHERE peerUsername = ? AND direction = 'out' AND timeIso = ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each id is read from column 0 with getString, without a null check. When nothing
          // matches, the method returns an empty list.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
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
  public Object getLastMessage(final String peer,
      final Continuation<? super MessageEntity> $completion) {
    // Returns the newest row for the peer by the COALESCE sort key. When two rows have equal keys,
    // SQL defines no order between them, so which of the tied rows comes back is not fixed.
    final String _sql = "SELECT * FROM messages WHERE peerUsername = ? ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peer);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "peerUsername");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfSenderUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUsername");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTimeIso = CursorUtil.getColumnIndexOrThrow(_cursor, "timeIso");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
          final int _cursorIndexOfLocalMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localMediaPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfRatchetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ratchetIndex");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhStepped = CursorUtil.getColumnIndexOrThrow(_cursor, "dhStepped");
          final int _cursorIndexOfDhGen = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGen");
          final int _cursorIndexOfDhGenKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhGenKey");
          final int _cursorIndexOfMsgKeyB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "msgKeyB64");
          final int _cursorIndexOfIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "ivB64");
          final int _cursorIndexOfAuthTagB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "authTagB64");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "replyFrom");
          final int _cursorIndexOfReplyPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "replyPreview");
          final int _cursorIndexOfReplyKind = CursorUtil.getColumnIndexOrThrow(_cursor, "replyKind");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final int _cursorIndexOfCreatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtLocal");
          final MessageEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPeerUsername;
            _tmpPeerUsername = _cursor.getString(_cursorIndexOfPeerUsername);
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpSenderUsername;
            if (_cursor.isNull(_cursorIndexOfSenderUsername)) {
              _tmpSenderUsername = null;
            } else {
              _tmpSenderUsername = _cursor.getString(_cursorIndexOfSenderUsername);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTimeIso;
            _tmpTimeIso = _cursor.getString(_cursorIndexOfTimeIso);
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpDelivered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDelivered);
            _tmpDelivered = _tmp_1 != 0;
            final boolean _tmpRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_2 != 0;
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpMediaPath;
            if (_cursor.isNull(_cursorIndexOfMediaPath)) {
              _tmpMediaPath = null;
            } else {
              _tmpMediaPath = _cursor.getString(_cursorIndexOfMediaPath);
            }
            final String _tmpLocalMediaPath;
            if (_cursor.isNull(_cursorIndexOfLocalMediaPath)) {
              _tmpLocalMediaPath = null;
            } else {
              _tmpLocalMediaPath = _cursor.getString(_cursorIndexOfLocalMediaPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Integer _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            }
            final Integer _tmpRatchetIndex;
            if (_cursor.isNull(_cursorIndexOfRatchetIndex)) {
              _tmpRatchetIndex = null;
            } else {
              _tmpRatchetIndex = _cursor.getInt(_cursorIndexOfRatchetIndex);
            }
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfDhPublicKey)) {
              _tmpDhPublicKey = null;
            } else {
              _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            }
            final boolean _tmpDhStepped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDhStepped);
            _tmpDhStepped = _tmp_3 != 0;
            final Integer _tmpDhGen;
            if (_cursor.isNull(_cursorIndexOfDhGen)) {
              _tmpDhGen = null;
            } else {
              _tmpDhGen = _cursor.getInt(_cursorIndexOfDhGen);
            }
            final String _tmpDhGenKey;
            if (_cursor.isNull(_cursorIndexOfDhGenKey)) {
              _tmpDhGenKey = null;
            } else {
              _tmpDhGenKey = _cursor.getString(_cursorIndexOfDhGenKey);
            }
            final String _tmpMsgKeyB64;
            if (_cursor.isNull(_cursorIndexOfMsgKeyB64)) {
              _tmpMsgKeyB64 = null;
            } else {
              _tmpMsgKeyB64 = _cursor.getString(_cursorIndexOfMsgKeyB64);
            }
            final String _tmpIvB64;
            if (_cursor.isNull(_cursorIndexOfIvB64)) {
              _tmpIvB64 = null;
            } else {
              _tmpIvB64 = _cursor.getString(_cursorIndexOfIvB64);
            }
            final String _tmpAuthTagB64;
            if (_cursor.isNull(_cursorIndexOfAuthTagB64)) {
              _tmpAuthTagB64 = null;
            } else {
              _tmpAuthTagB64 = _cursor.getString(_cursorIndexOfAuthTagB64);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyFrom;
            if (_cursor.isNull(_cursorIndexOfReplyFrom)) {
              _tmpReplyFrom = null;
            } else {
              _tmpReplyFrom = _cursor.getString(_cursorIndexOfReplyFrom);
            }
            final String _tmpReplyPreview;
            if (_cursor.isNull(_cursorIndexOfReplyPreview)) {
              _tmpReplyPreview = null;
            } else {
              _tmpReplyPreview = _cursor.getString(_cursorIndexOfReplyPreview);
            }
            final String _tmpReplyKind;
            if (_cursor.isNull(_cursorIndexOfReplyKind)) {
              _tmpReplyKind = null;
            } else {
              _tmpReplyKind = _cursor.getString(_cursorIndexOfReplyKind);
            }
            final String _tmpReactions;
            if (_cursor.isNull(_cursorIndexOfReactions)) {
              _tmpReactions = null;
            } else {
              _tmpReactions = _cursor.getString(_cursorIndexOfReactions);
            }
            final long _tmpCreatedAtLocal;
            // As in the other reads, createdAtLocal is read as a long, which keeps the full stored
            // millisecond value.
            _tmpCreatedAtLocal = _cursor.getLong(_cursorIndexOfCreatedAtLocal);
            _result = new MessageEntity(_tmpId,_tmpPeerUsername,_tmpIsGroup,_tmpSenderUsername,_tmpDirection,_tmpTimeIso,_tmpText,_tmpStatus,_tmpDelivered,_tmpRead,_tmpMessageType,_tmpMediaPath,_tmpLocalMediaPath,_tmpMimeType,_tmpFileName,_tmpDurationSeconds,_tmpRatchetIndex,_tmpClientMsgId,_tmpDhPublicKey,_tmpDhStepped,_tmpDhGen,_tmpDhGenKey,_tmpMsgKeyB64,_tmpIvB64,_tmpAuthTagB64,_tmpReplyToId,_tmpReplyFrom,_tmpReplyPreview,_tmpReplyKind,_tmpReactions,_tmpCreatedAtLocal);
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

  @Override
  public Object getAllConversationPeers(final Continuation<? super List<String>> $completion) {
    // DISTINCT collapses each peer to one entry. There is no ORDER BY, so the list comes back in
    // whatever order SQLite produces, and callers should not rely on that order.
    final String _sql = "SELECT DISTINCT peerUsername FROM messages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty messages table gives an empty list. Each entry is a non-null peerUsername
          // read from column 0.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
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

  // All columns are Strings, ints, longs or booleans stored as integers, so no type converters are
  // listed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
