/*
 * Backs the Room database with six tables. createOpenHelper hands Room a delegate that builds,
 * drops and checks the schema at version 15, and Room calls that delegate when the file is
 * created, migrated or opened. onOpen stores the live handle and starts the invalidation tracker,
 * which watches the same six table names so observers learn of writes. Each DAO getter builds its
 * DAO once on first use and then returns that same instance. clearAllTables empties every table in
 * one transaction and then compacts the file.
 */
package space.bradenia.app.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import space.bradenia.app.data.local.dao.GroupSenderKeyStateDao;
import space.bradenia.app.data.local.dao.GroupSenderKeyStateDao_Impl;
import space.bradenia.app.data.local.dao.MessageDao;
import space.bradenia.app.data.local.dao.MessageDao_Impl;
import space.bradenia.app.data.local.dao.PeerKeyDao;
import space.bradenia.app.data.local.dao.PeerKeyDao_Impl;
import space.bradenia.app.data.local.dao.PinnedChatDao;
import space.bradenia.app.data.local.dao.PinnedChatDao_Impl;
import space.bradenia.app.data.local.dao.RatchetStateDao;
import space.bradenia.app.data.local.dao.RatchetStateDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that a DAO published inside the synchronized block of its getter is seen fully
  // built by threads that read the field without the lock. The same holds for the four fields
  // below.
  private volatile PeerKeyDao _peerKeyDao;

  private volatile MessageDao _messageDao;

  private volatile RatchetStateDao _ratchetStateDao;

  private volatile GroupSenderKeyStateDao _groupSenderKeyStateDao;

  private volatile PinnedChatDao _pinnedChatDao;

  // The two strings passed after the delegate are the identity hash and a legacy hash. Room
  // accepts a stored hash equal to either one, and it builds the helper from the caller's factory,
  // context and file name.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The identity hash must stay fixed for version 15; Room refuses to open a database whose
    // stored hash differs from it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(15) {
      // Builds the schema for a new file. IF NOT EXISTS keeps a repeated run from failing, and
      // every column, type, NOT NULL and key here must agree with onValidateSchema, or the next
      // open is rejected.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `peer_keys` (`username` TEXT NOT NULL, `publicKeyJwkJson` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `keyChangedUnacked` INTEGER NOT NULL, PRIMARY KEY(`username`))");
        // Of its 31 columns, the set marked NOT NULL here must match the notNull flags given for
        // messages in onValidateSchema, one column at a time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `peerUsername` TEXT NOT NULL, `isGroup` INTEGER NOT NULL, `senderUsername` TEXT, `direction` TEXT NOT NULL, `timeIso` TEXT NOT NULL, `text` TEXT, `status` TEXT NOT NULL, `delivered` INTEGER NOT NULL, `read` INTEGER NOT NULL, `messageType` TEXT NOT NULL, `mediaPath` TEXT, `localMediaPath` TEXT, `mimeType` TEXT, `fileName` TEXT, `durationSeconds` INTEGER, `ratchetIndex` INTEGER, `clientMsgId` TEXT, `dhPublicKey` TEXT, `dhStepped` INTEGER NOT NULL, `dhGen` INTEGER, `dhGenKey` TEXT, `msgKeyB64` TEXT, `ivB64` TEXT, `authTagB64` TEXT, `replyToId` TEXT, `replyFrom` TEXT, `replyPreview` TEXT, `replyKind` TEXT, `reactions` TEXT, `createdAtLocal` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // With peerUsername as the leading column, lookups by peerUsername alone, or by
        // peerUsername and ratchetIndex together, can use this index. A lookup by ratchetIndex
        // alone cannot.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peerUsername_ratchetIndex` ON `messages` (`peerUsername`, `ratchetIndex`)");
        // Not unique, so two rows may share a clientMsgId. The index only speeds up lookups by it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_clientMsgId` ON `messages` (`clientMsgId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ratchet_state` (`peerUsername` TEXT NOT NULL, `sendChainB64` TEXT NOT NULL, `sendIndex` INTEGER NOT NULL, `recvChainB64` TEXT NOT NULL, `recvIndex` INTEGER NOT NULL, `rootKeyB64` TEXT NOT NULL, `theirKnownKeyJwk` TEXT, `sendMixedKeyJwk` TEXT, `myRatchetPrivateJwk` TEXT, `myRatchetPublicJwk` TEXT, `recvChainGeneration` INTEGER NOT NULL, `skippedKeysJson` TEXT NOT NULL, PRIMARY KEY(`peerUsername`))");
        // A row is identified by the pair groupId and senderUsername, so each sender has at most
        // one row per group.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_sender_key_state` (`groupId` TEXT NOT NULL, `senderUsername` TEXT NOT NULL, `chainKeyB64` TEXT NOT NULL, `chainIndex` INTEGER NOT NULL, `keyVersion` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `senderUsername`))");
        // Keyed on conversationKey and isGroup together, so the same key can be pinned once as a
        // direct chat and once as a group.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pinned_chats` (`conversationKey` TEXT NOT NULL, `isGroup` INTEGER NOT NULL, `pinnedAtIso` TEXT NOT NULL, PRIMARY KEY(`conversationKey`, `isGroup`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `deleted_message_ids` (`msgId` TEXT NOT NULL, `deletedAtIso` TEXT NOT NULL, PRIMARY KEY(`msgId`))");
        // room_master_table is left out of dropAllTables, clearAllTables and the tracker list, so
        // the stored hash survives when the data tables are wiped.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps the table at one row, so writing it again
        // overwrites the stored hash instead of adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1f4e2a09c3d47e8a6f0d2c5b7e91a34')");
      }

      // Drops the six data tables but not room_master_table, and then tells each registered
      // callback that a destructive migration took place.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `peer_keys`");
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        db.execSQL("DROP TABLE IF EXISTS `ratchet_state`");
        db.execSQL("DROP TABLE IF EXISTS `group_sender_key_state`");
        db.execSQL("DROP TABLE IF EXISTS `pinned_chats`");
        db.execSQL("DROP TABLE IF EXISTS `deleted_message_ids`");
        // mCallbacks is read into a local once before the null check, so the check and the loop
        // see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Only forwards to the callbacks. The tables themselves come from createAllTables, which
      // Room runs before this.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // mDatabase is set before the tracker starts so that the tracker and later queries work on
      // this handle. User callbacks run last and see a database already being tracked.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes any FTS sync triggers before migrations run. No table in this schema is FTS, and
      // the shadow-table map in createInvalidationTracker is empty.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Room calls this after migrations. Tables are checked in a fixed order and the method
      // returns at the first mismatch, so a failure message names only the first table that
      // differs, with its expected and found layouts.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each table read back from the file must equal what the entities declare.
        final HashMap<String, TableInfo.Column> _columnsPeerKeys = new HashMap<String, TableInfo.Column>(4);
        // The Column arguments are name, SQL type, notNull and primary-key position. Here 1 marks
        // the only key column, 0 marks a non-key column, and the null means no default value is
        // declared.
        _columnsPeerKeys.put("username", new TableInfo.Column("username", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPeerKeys.put("publicKeyJwkJson", new TableInfo.Column("publicKeyJwkJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPeerKeys.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPeerKeys.put("keyChangedUnacked", new TableInfo.Column("keyChangedUnacked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPeerKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPeerKeys = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPeerKeys = new TableInfo("peer_keys", _columnsPeerKeys, _foreignKeysPeerKeys, _indicesPeerKeys);
        // TableInfo.read builds the same shape from the live file, so equals compares column
        // names, types, nullability, key positions, foreign keys and indices.
        final TableInfo _existingPeerKeys = TableInfo.read(db, "peer_keys");
        if (!_infoPeerKeys.equals(_existingPeerKeys)) {
          return new RoomOpenHelper.ValidationResult(false, "peer_keys(space.bradenia.app.data.local.entity.PeerKeyEntity).\n"
                  + " Expected:\n" + _infoPeerKeys + "\n"
                  + " Found:\n" + _existingPeerKeys);
        }
        // A capacity of 31, one slot per column in the CREATE statement for messages.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(31);
        _columnsMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("peerUsername", new TableInfo.Column("peerUsername", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isGroup", new TableInfo.Column("isGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false because the CREATE statement leaves senderUsername without NOT NULL.
        // The two must stay in step.
        _columnsMessages.put("senderUsername", new TableInfo.Column("senderUsername", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("timeIso", new TableInfo.Column("timeIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("delivered", new TableInfo.Column("delivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("read", new TableInfo.Column("read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("messageType", new TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("mediaPath", new TableInfo.Column("mediaPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("localMediaPath", new TableInfo.Column("localMediaPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("ratchetIndex", new TableInfo.Column("ratchetIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("clientMsgId", new TableInfo.Column("clientMsgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("dhPublicKey", new TableInfo.Column("dhPublicKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("dhStepped", new TableInfo.Column("dhStepped", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("dhGen", new TableInfo.Column("dhGen", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("dhGenKey", new TableInfo.Column("dhGenKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("msgKeyB64", new TableInfo.Column("msgKeyB64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("ivB64", new TableInfo.Column("ivB64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("authTagB64", new TableInfo.Column("authTagB64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyToId", new TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyFrom", new TableInfo.Column("replyFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyPreview", new TableInfo.Column("replyPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyKind", new TableInfo.Column("replyKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("reactions", new TableInfo.Column("reactions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("createdAtLocal", new TableInfo.Column("createdAtLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(2);
        // An index entry records its name, uniqueness, column order and sort orders. Renaming it,
        // or swapping its columns in the CREATE statement, makes validation fail.
        _indicesMessages.add(new TableInfo.Index("index_messages_peerUsername_ratchetIndex", false, Arrays.asList("peerUsername", "ratchetIndex"), Arrays.asList("ASC", "ASC")));
        _indicesMessages.add(new TableInfo.Index("index_messages_clientMsgId", false, Arrays.asList("clientMsgId"), Arrays.asList("ASC")));
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        // Reads back the columns and both indices of messages, so a missing index fails here even
        // when every column matches.
        final TableInfo _existingMessages = TableInfo.read(db, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "messages(space.bradenia.app.data.local.entity.MessageEntity).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // peerUsername alone is the key, so each peer has at most one ratchet row. The four JWK
        // columns are the only nullable ones in this table.
        final HashMap<String, TableInfo.Column> _columnsRatchetState = new HashMap<String, TableInfo.Column>(12);
        _columnsRatchetState.put("peerUsername", new TableInfo.Column("peerUsername", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("sendChainB64", new TableInfo.Column("sendChainB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("sendIndex", new TableInfo.Column("sendIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("recvChainB64", new TableInfo.Column("recvChainB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("recvIndex", new TableInfo.Column("recvIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("rootKeyB64", new TableInfo.Column("rootKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("theirKnownKeyJwk", new TableInfo.Column("theirKnownKeyJwk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("sendMixedKeyJwk", new TableInfo.Column("sendMixedKeyJwk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("myRatchetPrivateJwk", new TableInfo.Column("myRatchetPrivateJwk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("myRatchetPublicJwk", new TableInfo.Column("myRatchetPublicJwk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("recvChainGeneration", new TableInfo.Column("recvChainGeneration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRatchetState.put("skippedKeysJson", new TableInfo.Column("skippedKeysJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRatchetState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRatchetState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRatchetState = new TableInfo("ratchet_state", _columnsRatchetState, _foreignKeysRatchetState, _indicesRatchetState);
        final TableInfo _existingRatchetState = TableInfo.read(db, "ratchet_state");
        if (!_infoRatchetState.equals(_existingRatchetState)) {
          return new RoomOpenHelper.ValidationResult(false, "ratchet_state(space.bradenia.app.data.local.entity.RatchetStateEntity).\n"
                  + " Expected:\n" + _infoRatchetState + "\n"
                  + " Found:\n" + _existingRatchetState);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupSenderKeyState = new HashMap<String, TableInfo.Column>(5);
        _columnsGroupSenderKeyState.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Key positions 1 and 2 fix the key order as groupId then senderUsername, matching PRIMARY
        // KEY(groupId, senderUsername). Swapping the positions would fail the comparison.
        _columnsGroupSenderKeyState.put("senderUsername", new TableInfo.Column("senderUsername", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupSenderKeyState.put("chainKeyB64", new TableInfo.Column("chainKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupSenderKeyState.put("chainIndex", new TableInfo.Column("chainIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupSenderKeyState.put("keyVersion", new TableInfo.Column("keyVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupSenderKeyState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupSenderKeyState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupSenderKeyState = new TableInfo("group_sender_key_state", _columnsGroupSenderKeyState, _foreignKeysGroupSenderKeyState, _indicesGroupSenderKeyState);
        final TableInfo _existingGroupSenderKeyState = TableInfo.read(db, "group_sender_key_state");
        if (!_infoGroupSenderKeyState.equals(_existingGroupSenderKeyState)) {
          return new RoomOpenHelper.ValidationResult(false, "group_sender_key_state(space.bradenia.app.data.local.entity.GroupSenderKeyStateEntity).\n"
                  + " Expected:\n" + _infoGroupSenderKeyState + "\n"
                  + " Found:\n" + _existingGroupSenderKeyState);
        }
        final HashMap<String, TableInfo.Column> _columnsPinnedChats = new HashMap<String, TableInfo.Column>(3);
        _columnsPinnedChats.put("conversationKey", new TableInfo.Column("conversationKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // isGroup is key column 2 after conversationKey, matching the composite PRIMARY KEY of
        // pinned_chats.
        _columnsPinnedChats.put("isGroup", new TableInfo.Column("isGroup", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPinnedChats.put("pinnedAtIso", new TableInfo.Column("pinnedAtIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPinnedChats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPinnedChats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPinnedChats = new TableInfo("pinned_chats", _columnsPinnedChats, _foreignKeysPinnedChats, _indicesPinnedChats);
        final TableInfo _existingPinnedChats = TableInfo.read(db, "pinned_chats");
        if (!_infoPinnedChats.equals(_existingPinnedChats)) {
          return new RoomOpenHelper.ValidationResult(false, "pinned_chats(space.bradenia.app.data.local.entity.PinnedChatEntity).\n"
                  + " Expected:\n" + _infoPinnedChats + "\n"
                  + " Found:\n" + _existingPinnedChats);
        }
        // The failure message below links this table to TombstoneEntity. Its msgId is the only
        // key.
        final HashMap<String, TableInfo.Column> _columnsDeletedMessageIds = new HashMap<String, TableInfo.Column>(2);
        _columnsDeletedMessageIds.put("msgId", new TableInfo.Column("msgId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeletedMessageIds.put("deletedAtIso", new TableInfo.Column("deletedAtIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeletedMessageIds = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeletedMessageIds = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeletedMessageIds = new TableInfo("deleted_message_ids", _columnsDeletedMessageIds, _foreignKeysDeletedMessageIds, _indicesDeletedMessageIds);
        final TableInfo _existingDeletedMessageIds = TableInfo.read(db, "deleted_message_ids");
        if (!_infoDeletedMessageIds.equals(_existingDeletedMessageIds)) {
          return new RoomOpenHelper.ValidationResult(false, "deleted_message_ids(space.bradenia.app.data.local.entity.TombstoneEntity).\n"
                  + " Expected:\n" + _infoDeletedMessageIds + "\n"
                  + " Found:\n" + _existingDeletedMessageIds);
        }
        // Reached only when all six tables match. A true result lets the open go ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b1f4e2a09c3d47e8a6f0d2c5b7e91a34", "5d0c8e7f3a2b4c6d9e1f0a7b8c3d2e4f");
    // Wires the delegate above in as the open callback, so creating, migrating, validating and
    // opening the file all pass through it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views. The six names must
    // cover every table that writes reach, or observers of a missing table would not be notified.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "peer_keys","messages","ratchet_state","group_sender_key_state","pinned_chats","deleted_message_ids");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, then deletes rows rather than tables inside one
    // transaction, so either all six are emptied or, on failure, none are.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `peer_keys`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `ratchet_state`");
      _db.execSQL("DELETE FROM `group_sender_key_state`");
      _db.execSQL("DELETE FROM `pinned_chats`");
      _db.execSQL("DELETE FROM `deleted_message_ids`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction ends whether it succeeded or not. The full
      // checkpoint copies write-ahead-log pages into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each of the five DAO interfaces to the converter classes its implementation reports
    // needing, so Room can check them against the converters supplied to the database.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PeerKeyDao.class, PeerKeyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RatchetStateDao.class, RatchetStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupSenderKeyStateDao.class, GroupSenderKeyStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PinnedChatDao.class, PinnedChatDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration spec is declared. The set has to be returned even so.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are added by this class, so this list is always empty.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PeerKeyDao peerKeyDao() {
    // Double-checked lazy creation. The unlocked read returns a built DAO quickly, and the second
    // check inside the lock stops two threads from both building one. The four getters below
    // follow the same pattern on their own fields.
    if (_peerKeyDao != null) {
      return _peerKeyDao;
    } else {
      synchronized(this) {
        if(_peerKeyDao == null) {
          _peerKeyDao = new PeerKeyDao_Impl(this);
        }
        return _peerKeyDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        // Repeated under the lock because another thread may have built the DAO between the first
        // check and acquiring the lock.
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public RatchetStateDao ratchetStateDao() {
    if (_ratchetStateDao != null) {
      return _ratchetStateDao;
    } else {
      synchronized(this) {
        if(_ratchetStateDao == null) {
          _ratchetStateDao = new RatchetStateDao_Impl(this);
        }
        return _ratchetStateDao;
      }
    }
  }

  @Override
  public GroupSenderKeyStateDao groupSenderKeyStateDao() {
    if (_groupSenderKeyStateDao != null) {
      return _groupSenderKeyStateDao;
    } else {
      synchronized(this) {
        if(_groupSenderKeyStateDao == null) {
          _groupSenderKeyStateDao = new GroupSenderKeyStateDao_Impl(this);
        }
        return _groupSenderKeyStateDao;
      }
    }
  }

  @Override
  public PinnedChatDao pinnedChatDao() {
    if (_pinnedChatDao != null) {
      return _pinnedChatDao;
    } else {
      synchronized(this) {
        // As in the getters above, the instance built here is cached and returned on every later
        // call, and it shares this database object.
        if(_pinnedChatDao == null) {
          _pinnedChatDao = new PinnedChatDao_Impl(this);
        }
        return _pinnedChatDao;
      }
    }
  }
}
