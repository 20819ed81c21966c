/*
 * Implements the HydraDatabase storage layer on Room: it creates, checks and opens an SQLite
 * schema of two tables whose rows carry a nonce and ciphertext blob, and hands out one shared
 * instance of each DAO. createOpenHelper wires a RoomOpenHelper delegate at schema version 2,
 * whose callbacks create, drop or validate the tables and then pass each lifecycle event on to
 * registered callbacks. onOpen stores the database handle and starts the invalidation tracker,
 * which watches both tables. clearAllTables empties both tables in one transaction and then
 * compacts the file.
 */
package com.jalrofen.hydrapocket.core.storage.db;

import androidx.annotation.NonNull;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class HydraDatabase_Impl extends HydraDatabase {
  // Volatile so the unlocked read in recordDao sees an instance that another thread has fully
  // built.
  private volatile HydraRecordDao _hydraRecordDao;

  // Same lazy shared instance for the tool DAO, set only inside toolDao.
  private volatile HydraToolDao _hydraToolDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(
      @NonNull final DatabaseConfiguration config) {
    // The 2 passed to Delegate is the schema version; RoomOpenHelper compares the two hash strings
    // after the delegate with the stored identity hash on open to detect a schema mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The three text columns form a composite primary key, so a second row with the same
        // documentId, entityId and recordId conflicts instead of being added.
        db.execSQL("CREATE TABLE IF NOT EXISTS `hydra_records` (`documentId` TEXT NOT NULL, `entityId` TEXT NOT NULL, `recordId` TEXT NOT NULL, `payloadFormatVersion` INTEGER NOT NULL, `nonce` BLOB NOT NULL, `ciphertext` BLOB NOT NULL, PRIMARY KEY(`documentId`, `entityId`, `recordId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `hydra_tools` (`toolId` TEXT NOT NULL, `documentId` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `modifiedAtEpochMs` INTEGER NOT NULL, `lastOpenedAtEpochMs` INTEGER, `payloadFormatVersion` INTEGER NOT NULL, `nonce` BLOB NOT NULL, `ciphertext` BLOB NOT NULL, PRIMARY KEY(`toolId`))");
        // A unique index allows at most one tool row per documentId.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_hydra_tools_documentId` ON `hydra_tools` (`documentId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash so a later open can tell whether the on-disk schema matches;
        // INSERT OR REPLACE keeps a single row for that fixed id.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '324933a7977306ac70ddef9189824cfd')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops only the two app tables during a destructive migration, then notifies callbacks
        // that the data is gone.
        db.execSQL("DROP TABLE IF EXISTS `hydra_records`");
        db.execSQL("DROP TABLE IF EXISTS `hydra_tools`");
        // Copies mCallbacks to a local so the list that is null-checked is the same list that is
        // iterated.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the handle before the invalidation tracker is initialized on it; callbacks run
        // last, so they see a fully set-up database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before a migration; this schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The integer after the nullability flag is the column's 1-based position in the primary
        // key, with 0 meaning not part of it, so documentId, entityId and recordId get 1, 2 and 3,
        // matching the key order in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsHydraRecords = new HashMap<String, TableInfo.Column>(6);
        _columnsHydraRecords.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraRecords.put("entityId", new TableInfo.Column("entityId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraRecords.put("recordId", new TableInfo.Column("recordId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraRecords.put("payloadFormatVersion", new TableInfo.Column("payloadFormatVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraRecords.put("nonce", new TableInfo.Column("nonce", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraRecords.put("ciphertext", new TableInfo.Column("ciphertext", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHydraRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHydraRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHydraRecords = new TableInfo("hydra_records", _columnsHydraRecords, _foreignKeysHydraRecords, _indicesHydraRecords);
        final TableInfo _existingHydraRecords = TableInfo.read(db, "hydra_records");
        // Any difference in columns, types, nullability, key order or indices fails validation,
        // with a message listing the expected and found layouts, so the open is rejected instead
        // of running on a drifted schema.
        if (!_infoHydraRecords.equals(_existingHydraRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "hydra_records(com.jalrofen.hydrapocket.core.storage.db.HydraRecordEntity).\n"
                  + " Expected:\n" + _infoHydraRecords + "\n"
                  + " Found:\n" + _existingHydraRecords);
        }
        final HashMap<String, TableInfo.Column> _columnsHydraTools = new HashMap<String, TableInfo.Column>(8);
        _columnsHydraTools.put("toolId", new TableInfo.Column("toolId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraTools.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraTools.put("createdAtEpochMs", new TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraTools.put("modifiedAtEpochMs", new TableInfo.Column("modifiedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lastOpenedAtEpochMs is the only nullable column in either table, matching its lack of
        // NOT NULL in the CREATE statement; changing one side without the other fails this check.
        _columnsHydraTools.put("lastOpenedAtEpochMs", new TableInfo.Column("lastOpenedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraTools.put("payloadFormatVersion", new TableInfo.Column("payloadFormatVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraTools.put("nonce", new TableInfo.Column("nonce", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydraTools.put("ciphertext", new TableInfo.Column("ciphertext", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHydraTools = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHydraTools = new HashSet<TableInfo.Index>(1);
        // The expected index must match the created one in name, uniqueness, column list and
        // ascending order.
        _indicesHydraTools.add(new TableInfo.Index("index_hydra_tools_documentId", true, Arrays.asList("documentId"), Arrays.asList("ASC")));
        final TableInfo _infoHydraTools = new TableInfo("hydra_tools", _columnsHydraTools, _foreignKeysHydraTools, _indicesHydraTools);
        final TableInfo _existingHydraTools = TableInfo.read(db, "hydra_tools");
        if (!_infoHydraTools.equals(_existingHydraTools)) {
          return new RoomOpenHelper.ValidationResult(false, "hydra_tools(com.jalrofen.hydrapocket.core.storage.db.HydraToolEntity).\n"
                  + " Expected:\n" + _infoHydraTools + "\n"
                  + " Found:\n" + _existingHydraTools);
        }
        // Both tables matched the expected layout, so the open proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "324933a7977306ac70ddef9189824cfd", "221a74797ed1900d7c1c53ceb80c3f26");
    // Builds the open helper from the configured factory under config.name, with the callback that
    // drives the create, migrate and validate steps above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to the tables listed here notify observers; a new table must be added to this list to
    // be observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "hydra_records","hydra_tools");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the deletes, checkpoint and VACUUM below block on disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so if either fails, neither change is committed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `hydra_records`");
      _db.execSQL("DELETE FROM `hydra_tools`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends: a full WAL checkpoint writes pending pages into the main
      // file, and VACUUM then rebuilds the file to reclaim freed space, but only when no outer
      // transaction is still open, since SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation requires, so Room can
    // check that those converters were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(HydraRecordDao.class, HydraRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HydraToolDao.class, HydraToolDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set: no auto-migration spec classes are required.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns an empty list: this database declares no automatic migrations.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // On a miss, the null check is repeated under this instance's lock, so concurrent first callers
  // create only one HydraRecordDao_Impl; later calls return through the unlocked read.
  @Override
  public HydraRecordDao recordDao() {
    if (_hydraRecordDao != null) {
      return _hydraRecordDao;
    } else {
      synchronized(this) {
        if(_hydraRecordDao == null) {
          _hydraRecordDao = new HydraRecordDao_Impl(this);
        }
        return _hydraRecordDao;
      }
    }
  }

  // Follows the same pattern as recordDao; both accessors lock on this instance, so creating one
  // DAO for the first time briefly blocks creation of the other.
  @Override
  public HydraToolDao toolDao() {
    if (_hydraToolDao != null) {
      return _hydraToolDao;
    } else {
      synchronized(this) {
        if(_hydraToolDao == null) {
          _hydraToolDao = new HydraToolDao_Impl(this);
        }
        return _hydraToolDao;
      }
    }
  }
}
