/*
 * Stores, reads and counts rows of hydra_records, each keyed by the triple documentId, entityId
 * and recordId and carrying a payload format version, a nonce and a ciphertext blob. The
 * constructor builds one insertion adapter, one update adapter and two reusable delete statements,
 * which the write methods share for the life of the instance. The two deletes bind their arguments
 * before opening the transaction, while insert and update bind inside it through their adapters.
 * Reads acquire a pooled query, bind it before the callable runs, and map cursor rows by column
 * name into HydraRecordEntity objects. Lookups go by the full triple, listings and counts by a
 * document or a document and entity pair, and two further counts find rows that share a document
 * but not the pair, or share a record id but not the pair.
 */
package com.jalrofen.hydrapocket.core.storage.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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

/**
 * Implements HydraRecordDao over the hydra_records table. Every method suspends through
 * CoroutinesRoom, and each write runs in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HydraRecordDao_Impl implements HydraRecordDao {
  // Every adapter and statement below is built against this database, and each
  // CoroutinesRoom.execute call runs its callable against it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert call; it pairs the INSERT text from
  // createQuery with the per-entity bind below.
  private final EntityInsertionAdapter<HydraRecordEntity> __insertionAdapterOfHydraRecordEntity;

  // Writes all six columns and finds the row by the key held in the same entity, so it can change
  // the version, nonce and ciphertext but never move a row to another key.
  private final EntityDeletionOrUpdateAdapter<HydraRecordEntity> __updateAdapterOfHydraRecordEntity;

  // Reusable DELETE by the full key; deleteExact must pair each acquire with a release so the
  // shared statement is handed back after every use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteExact;

  // Reusable DELETE of every row of one document, whatever its entity or record id.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDocument;

  // Only creates the adapters and statements; creating them runs no query.
  public HydraRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // EntityInsertionAdapter binds one entity per insert call and runs the INSERT once for it.
    this.__insertionAdapterOfHydraRecordEntity = new EntityInsertionAdapter<HydraRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a duplicate (documentId, entityId, recordId) key throw out of insert
        // instead of replacing the stored row; the surrounding transaction is then rolled back.
        return "INSERT OR ABORT INTO `hydra_records` (`documentId`,`entityId`,`recordId`,`payloadFormatVersion`,`nonce`,`ciphertext`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HydraRecordEntity entity) {
        // Placeholder indexes are 1-based and follow the column list in createQuery.
        if (entity.getDocumentId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDocumentId());
        }
        if (entity.getEntityId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEntityId());
        }
        if (entity.getRecordId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRecordId());
        }
        // The version is a primitive int, so it is bound directly with no null branch; each other
        // column may go in as SQL NULL.
        statement.bindLong(4, entity.getPayloadFormatVersion());
        // Nonce and ciphertext are bound as blobs, byte for byte as the entity holds them.
        if (entity.getNonce() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getNonce());
        }
        if (entity.getCiphertext() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getCiphertext());
        }
      }
    };
    // EntityDeletionOrUpdateAdapter.handle runs this UPDATE for one entity and returns how many
    // rows it changed.
    this.__updateAdapterOfHydraRecordEntity = new EntityDeletionOrUpdateAdapter<HydraRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT stops the statement and throws if rewriting the row breaks a constraint, which
        // rolls back the transaction in updateExact; because the SET key columns take the same
        // values as the WHERE key, a matched row keeps its key.
        return "UPDATE OR ABORT `hydra_records` SET `documentId` = ?,`entityId` = ?,`recordId` = ?,`payloadFormatVersion` = ?,`nonce` = ?,`ciphertext` = ? WHERE `documentId` = ? AND `entityId` = ? AND `recordId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HydraRecordEntity entity) {
        if (entity.getDocumentId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDocumentId());
        }
        if (entity.getEntityId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEntityId());
        }
        if (entity.getRecordId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRecordId());
        }
        statement.bindLong(4, entity.getPayloadFormatVersion());
        if (entity.getNonce() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getNonce());
        }
        if (entity.getCiphertext() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getCiphertext());
        }
        // Placeholders 7 to 9 are the WHERE key and take the same three key columns as 1 to 3, in
        // primary-key order. A key that matches no row makes the call return 0.
        if (entity.getDocumentId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDocumentId());
        }
        if (entity.getEntityId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getEntityId());
        }
        if (entity.getRecordId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRecordId());
        }
      }
    };
    this.__preparedStmtOfDeleteExact = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Every condition must match, so only the row with this full key is removed.
        final String _query = "DELETE FROM hydra_records WHERE documentId = ? AND entityId = ? AND recordId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDocument = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes the document's rows across every entity at once; deleteDocument returns how many
        // went.
        final String _query = "DELETE FROM hydra_records WHERE documentId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final HydraRecordEntity record,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the callable in the database's transaction context, where the explicit
    // transaction below is opened.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Only a write that returns normally reaches setTransactionSuccessful; any exception
          // skips it, and the finally block ends the transaction without committing.
          __insertionAdapterOfHydraRecordEntity.insert(record);
          __db.setTransactionSuccessful();
          // Unit stands for the suspend function having no value to return.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateExact(final HydraRecordEntity record,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // The result is the number of rows changed; 0 means no row had this full key.
          final int _result = __updateAdapterOfHydraRecordEntity.handle(record);
          __db.setTransactionSuccessful();
          // With a WHERE on the full key the count is 0 or 1, boxed as Integer for the callable.
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteExact(final String documentId, final String entityId, final String recordId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Borrowing the shared statement reuses its compiled DELETE; the matching release is in
        // the outer finally, after the transaction has ended.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExact.acquire();
        int _argIndex = 1;
        // A null id is bound as SQL NULL, and documentId = NULL is never true in SQL, so a null
        // argument deletes nothing.
        if (documentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, documentId);
        }
        _argIndex = 2;
        if (entityId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, entityId);
        }
        _argIndex = 3;
        if (recordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, recordId);
        }
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows the DELETE removed.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release sits outside the transaction's try, so the statement is handed back only after
          // endTransaction has run, on success or failure.
          __preparedStmtOfDeleteExact.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteDocument(final String documentId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDocument.acquire();
        int _argIndex = 1;
        if (documentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, documentId);
        }
        try {
          __db.beginTransaction();
          try {
            // The count covers every entity of the document: with rows (d,e1,r1), (d,e2,r2) and
            // (x,e1,r1), deleting d returns 2.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteDocument.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object readExact(final String documentId, final String entityId, final String recordId,
      final Continuation<? super HydraRecordEntity> $completion) {
    // Selects every column so the cursor can be mapped by name below; the full key already picks
    // at most one row.
    final String _sql = "SELECT * FROM hydra_records WHERE documentId = ? AND entityId = ? AND recordId = ? LIMIT 1";
    // The pooled query is sized for three arguments, matching the three placeholders, and is
    // released in the callable's finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (documentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, documentId);
    }
    _argIndex = 2;
    if (entityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entityId);
    }
    _argIndex = 3;
    if (recordId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, recordId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false keeps the read outside a transaction; the signal is handed to CoroutinesRoom so it can
    // be cancelled along with the coroutine.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<HydraRecordEntity>() {
      @Override
      @Nullable
      public HydraRecordEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up once by name before any row is read; a column missing from the
          // result throws here instead of mapping the wrong field.
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfPayloadFormatVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadFormatVersion");
          final int _cursorIndexOfNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "nonce");
          final int _cursorIndexOfCiphertext = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertext");
          final HydraRecordEntity _result;
          // No row for the key gives a null result rather than an exception; a null id argument
          // always lands here because = NULL matches nothing.
          if (_cursor.moveToFirst()) {
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final String _tmpEntityId;
            if (_cursor.isNull(_cursorIndexOfEntityId)) {
              _tmpEntityId = null;
            } else {
              _tmpEntityId = _cursor.getString(_cursorIndexOfEntityId);
            }
            final String _tmpRecordId;
            if (_cursor.isNull(_cursorIndexOfRecordId)) {
              _tmpRecordId = null;
            } else {
              _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
            }
            final int _tmpPayloadFormatVersion;
            // Read without a null check, matching the primitive int it is bound from.
            _tmpPayloadFormatVersion = _cursor.getInt(_cursorIndexOfPayloadFormatVersion);
            final byte[] _tmpNonce;
            if (_cursor.isNull(_cursorIndexOfNonce)) {
              _tmpNonce = null;
            } else {
              _tmpNonce = _cursor.getBlob(_cursorIndexOfNonce);
            }
            final byte[] _tmpCiphertext;
            if (_cursor.isNull(_cursorIndexOfCiphertext)) {
              _tmpCiphertext = null;
            } else {
              _tmpCiphertext = _cursor.getBlob(_cursorIndexOfCiphertext);
            }
            // Arguments follow the constructor order documentId, entityId, recordId, version,
            // nonce, ciphertext.
            _result = new HydraRecordEntity(_tmpDocumentId,_tmpEntityId,_tmpRecordId,_tmpPayloadFormatVersion,_tmpNonce,_tmpCiphertext);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released whether mapping succeeds or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object listNamespace(final String documentId, final String entityId, final int limit,
      final Continuation<? super List<HydraRecordEntity>> $completion) {
    // Rows come back sorted by recordId, so a limit keeps the lowest ids: with ids a, b, c and
    // limit 2 the list is a then b.
    final String _sql = "SELECT * FROM hydra_records WHERE documentId = ? AND entityId = ? ORDER BY recordId LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (documentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, documentId);
    }
    _argIndex = 2;
    if (entityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entityId);
    }
    _argIndex = 3;
    // The limit is bound as an integer; a negative value means no cap in SQLite.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<HydraRecordEntity>>() {
      @Override
      @NonNull
      public List<HydraRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfPayloadFormatVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadFormatVersion");
          final int _cursorIndexOfNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "nonce");
          final int _cursorIndexOfCiphertext = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertext");
          // Pre-sized to the cursor's row count; an empty namespace yields an empty list, never
          // null.
          final List<HydraRecordEntity> _result = new ArrayList<HydraRecordEntity>(_cursor.getCount());
          // Starting before the first row, moveToNext visits each row once in the ORDER BY order.
          while (_cursor.moveToNext()) {
            final HydraRecordEntity _item;
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final String _tmpEntityId;
            if (_cursor.isNull(_cursorIndexOfEntityId)) {
              _tmpEntityId = null;
            } else {
              _tmpEntityId = _cursor.getString(_cursorIndexOfEntityId);
            }
            final String _tmpRecordId;
            if (_cursor.isNull(_cursorIndexOfRecordId)) {
              _tmpRecordId = null;
            } else {
              _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
            }
            final int _tmpPayloadFormatVersion;
            _tmpPayloadFormatVersion = _cursor.getInt(_cursorIndexOfPayloadFormatVersion);
            final byte[] _tmpNonce;
            if (_cursor.isNull(_cursorIndexOfNonce)) {
              _tmpNonce = null;
            } else {
              _tmpNonce = _cursor.getBlob(_cursorIndexOfNonce);
            }
            final byte[] _tmpCiphertext;
            if (_cursor.isNull(_cursorIndexOfCiphertext)) {
              _tmpCiphertext = null;
            } else {
              _tmpCiphertext = _cursor.getBlob(_cursorIndexOfCiphertext);
            }
            _item = new HydraRecordEntity(_tmpDocumentId,_tmpEntityId,_tmpRecordId,_tmpPayloadFormatVersion,_tmpNonce,_tmpCiphertext);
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
  public Object countDocument(final String documentId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM hydra_records WHERE documentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (documentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, documentId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) always yields exactly one row, read by position because it has no column
          // name to look up.
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Falls back to 0 if the cursor has no row.
            _result = 0;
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
  public Object countNamespace(final String documentId, final String entityId,
      final Continuation<? super Integer> $completion) {
    // Counts the rows of one entity within one document; unlike listNamespace, no limit applies.
    final String _sql = "SELECT COUNT(*) FROM hydra_records WHERE documentId = ? AND entityId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (documentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, documentId);
    }
    _argIndex = 2;
    if (entityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entityId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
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
  public Object countOutsideNamespace(final String documentId, final String entityId,
      final String recordId, final Continuation<? super Integer> $completion) {
    // Counts rows of the same document whose entity or record id differs from the given pair: with
    // rows (d,e1,r1), (d,e1,r2), (d,e2,r1) and arguments d, e1, r1, the last two match and the
    // result is 2.
    return countForIds("SELECT COUNT(*) FROM hydra_records WHERE documentId = ? AND (entityId <> ? OR recordId <> ?)", documentId, entityId, recordId, $completion);
  }

  @Override
  public Object countRecordIdElsewhere(final String documentId, final String entityId,
      final String recordId, final Continuation<? super Integer> $completion) {
    // Counts rows that carry the same record id under another document or entity: with rows
    // (d,e1,r1), (d,e2,r1), (x,e1,r1) and arguments d, e1, r1, the last two match, giving 2.
    return countForIds("SELECT COUNT(*) FROM hydra_records WHERE (documentId <> ? OR entityId <> ?) AND recordId = ?", documentId, entityId, recordId, $completion);
  }

  // Serves both queries above because each names documentId, entityId and recordId in that
  // placeholder order; any query passed here must keep that order, or the arguments bind to the
  // wrong columns.
  private Object countForIds(final String _sql, final String documentId, final String entityId,
      final String recordId, final Continuation<? super Integer> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (documentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, documentId);
    }
    _argIndex = 2;
    if (entityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entityId);
    }
    _argIndex = 3;
    if (recordId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, recordId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // getInt(0) reads the single COUNT column.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps directly to a String, int or byte[].
    return Collections.emptyList();
  }
}
