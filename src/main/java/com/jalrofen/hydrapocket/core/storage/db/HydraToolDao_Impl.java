/*
 * Stores and loads rows of the hydra_tools table for the HydraToolDao interface through a Room
 * database, with each tool's payload held as a nonce and a ciphertext blob beside its timestamps
 * and format version. The constructor builds one insert adapter, one update adapter and one shared
 * delete statement, and the suspend-style methods reuse them. Writes run through CoroutinesRoom
 * with the transaction flag set and wrap their statement in begin/commit/end. Reads bind their
 * argument before handing a cancellable callable to the coroutine executor, then rebuild
 * HydraToolEntity objects column by column from the cursor.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class HydraToolDao_Impl implements HydraToolDao {
  // Database that every adapter and statement below is bound to; each method opens its
  // transactions and cursors on it.
  private final RoomDatabase __db;

  // Writes a whole entity as one new row; bind fills the eight placeholders in column order.
  private final EntityInsertionAdapter<HydraToolEntity> __insertionAdapterOfHydraToolEntity;

  // Rewrites every column of the row whose toolId matches the entity; handle returns how many rows
  // were changed.
  private final EntityDeletionOrUpdateAdapter<HydraToolEntity> __updateAdapterOfHydraToolEntity;

  // One compiled DELETE that delete acquires, binds and releases on each call instead of compiling
  // a new statement every time.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Only builds the statement wrappers; no SQL runs until a DAO method is called.
  public HydraToolDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHydraToolEntity = new EntityInsertionAdapter<HydraToolEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `hydra_tools` (`toolId`,`documentId`,`createdAtEpochMs`,`modifiedAtEpochMs`,`lastOpenedAtEpochMs`,`payloadFormatVersion`,`nonce`,`ciphertext`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Placeholders are 1-based and follow the column list in createQuery. Nullable fields get
      // bindNull so they are stored as SQL NULL; the two timestamps and the format version are
      // primitives and are bound directly.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HydraToolEntity entity) {
        if (entity.getToolId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getToolId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getCreatedAtEpochMs());
        statement.bindLong(4, entity.getModifiedAtEpochMs());
        if (entity.getLastOpenedAtEpochMs() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastOpenedAtEpochMs());
        }
        statement.bindLong(6, entity.getPayloadFormatVersion());
        if (entity.getNonce() == null) {
          statement.bindNull(7);
        } else {
          statement.bindBlob(7, entity.getNonce());
        }
        if (entity.getCiphertext() == null) {
          statement.bindNull(8);
        } else {
          statement.bindBlob(8, entity.getCiphertext());
        }
      }
    };
    this.__updateAdapterOfHydraToolEntity = new EntityDeletionOrUpdateAdapter<HydraToolEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `hydra_tools` SET `toolId` = ?,`documentId` = ?,`createdAtEpochMs` = ?,`modifiedAtEpochMs` = ?,`lastOpenedAtEpochMs` = ?,`payloadFormatVersion` = ?,`nonce` = ?,`ciphertext` = ? WHERE `toolId` = ?";
      }

      // Binds the same eight SET values as the insert, then binds toolId again at index 9 for the
      // WHERE clause. Because both come from the same entity, the key cannot be changed this way:
      // an entity with toolId "a" rewrites only the row whose toolId is "a", and if no such row
      // exists nothing changes and the count is 0.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HydraToolEntity entity) {
        if (entity.getToolId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getToolId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getCreatedAtEpochMs());
        statement.bindLong(4, entity.getModifiedAtEpochMs());
        if (entity.getLastOpenedAtEpochMs() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastOpenedAtEpochMs());
        }
        statement.bindLong(6, entity.getPayloadFormatVersion());
        if (entity.getNonce() == null) {
          statement.bindNull(7);
        } else {
          statement.bindBlob(7, entity.getNonce());
        }
        if (entity.getCiphertext() == null) {
          statement.bindNull(8);
        } else {
          statement.bindBlob(8, entity.getCiphertext());
        }
        if (entity.getToolId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getToolId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM hydra_tools WHERE toolId = ?";
        return _query;
      }
    };
  }

  // The true flag runs the callable on Room's transaction path. A constraint failure under INSERT
  // OR ABORT throws out of insert, so setTransactionSuccessful is skipped and endTransaction rolls
  // the write back before the exception reaches the caller.
  @Override
  public Object insert(final HydraToolEntity tool, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfHydraToolEntity.insert(tool);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Resolves to the number of rows the update touched: 1 when the toolId exists and 0 when it does
  // not, which lets the caller tell a missing row apart from a write.
  @Override
  public Object update(final HydraToolEntity tool, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          final int _result = __updateAdapterOfHydraToolEntity.handle(tool);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Resolves to the number of deleted rows, 0 when no row has this toolId. A null toolId is bound
  // as NULL, and a comparison with NULL never matches, so nothing is removed.
  @Override
  public Object delete(final String toolId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The argument is bound before the transaction begins; the outer finally releases the
        // statement even when executeUpdateDelete throws, so the shared statement can be acquired
        // again.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        if (toolId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, toolId);
        }
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Resolves to the single matching entity, or null when no row has this toolId.
  @Override
  public Object read(final String toolId,
      final Continuation<? super HydraToolEntity> $completion) {
    final String _sql = "SELECT * FROM hydra_tools WHERE toolId = ? LIMIT 1";
    // The pooled query is taken and bound on the calling thread, and the callable's finally
    // releases it after the cursor is closed; it must not be touched after release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (toolId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, toolId);
    }
    // The cancellation signal lets the running query stop when the awaiting coroutine is
    // cancelled; the false flag runs this read outside a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<HydraToolEntity>() {
      @Override
      @Nullable
      public HydraToolEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name because SELECT * does not fix their order in
          // the code; a missing column throws here before any row is read.
          final int _cursorIndexOfToolId = CursorUtil.getColumnIndexOrThrow(_cursor, "toolId");
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfCreatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMs");
          final int _cursorIndexOfModifiedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAtEpochMs");
          final int _cursorIndexOfLastOpenedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenedAtEpochMs");
          final int _cursorIndexOfPayloadFormatVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadFormatVersion");
          final int _cursorIndexOfNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "nonce");
          final int _cursorIndexOfCiphertext = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertext");
          final HydraToolEntity _result;
          // LIMIT 1 leaves at most one row, so moveToFirst returning false is the not-found case
          // that yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpToolId;
            if (_cursor.isNull(_cursorIndexOfToolId)) {
              _tmpToolId = null;
            } else {
              _tmpToolId = _cursor.getString(_cursorIndexOfToolId);
            }
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final long _tmpCreatedAtEpochMs;
            _tmpCreatedAtEpochMs = _cursor.getLong(_cursorIndexOfCreatedAtEpochMs);
            final long _tmpModifiedAtEpochMs;
            _tmpModifiedAtEpochMs = _cursor.getLong(_cursorIndexOfModifiedAtEpochMs);
            final Long _tmpLastOpenedAtEpochMs;
            // The isNull check keeps a stored NULL as a null Long instead of the number the cursor
            // would return for it, so "never opened" stays separate from a real timestamp.
            if (_cursor.isNull(_cursorIndexOfLastOpenedAtEpochMs)) {
              _tmpLastOpenedAtEpochMs = null;
            } else {
              _tmpLastOpenedAtEpochMs = _cursor.getLong(_cursorIndexOfLastOpenedAtEpochMs);
            }
            final int _tmpPayloadFormatVersion;
            _tmpPayloadFormatVersion = _cursor.getInt(_cursorIndexOfPayloadFormatVersion);
            final byte[] _tmpNonce;
            // Nonce and ciphertext come back as raw byte arrays; a NULL column becomes a null
            // array, not an empty one.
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
            _result = new HydraToolEntity(_tmpToolId,_tmpDocumentId,_tmpCreatedAtEpochMs,_tmpModifiedAtEpochMs,_tmpLastOpenedAtEpochMs,_tmpPayloadFormatVersion,_tmpNonce,_tmpCiphertext);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query goes back to the pool, on both the normal and
          // the exception path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resolves to every row, most recently modified first; an empty table gives an empty list, never
  // null.
  @Override
  public Object list(final Continuation<? super List<HydraToolEntity>> $completion) {
    final String _sql = "SELECT * FROM hydra_tools ORDER BY modifiedAtEpochMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<HydraToolEntity>>() {
      @Override
      @NonNull
      public List<HydraToolEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfToolId = CursorUtil.getColumnIndexOrThrow(_cursor, "toolId");
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfCreatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMs");
          final int _cursorIndexOfModifiedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAtEpochMs");
          final int _cursorIndexOfLastOpenedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenedAtEpochMs");
          final int _cursorIndexOfPayloadFormatVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadFormatVersion");
          final int _cursorIndexOfNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "nonce");
          final int _cursorIndexOfCiphertext = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertext");
          // The list is sized from the cursor's row count so adding each row does not grow it
          // again.
          final List<HydraToolEntity> _result = new ArrayList<HydraToolEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so every row is visited once, in the ORDER BY
          // sequence.
          while (_cursor.moveToNext()) {
            final HydraToolEntity _item;
            final String _tmpToolId;
            if (_cursor.isNull(_cursorIndexOfToolId)) {
              _tmpToolId = null;
            } else {
              _tmpToolId = _cursor.getString(_cursorIndexOfToolId);
            }
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final long _tmpCreatedAtEpochMs;
            _tmpCreatedAtEpochMs = _cursor.getLong(_cursorIndexOfCreatedAtEpochMs);
            final long _tmpModifiedAtEpochMs;
            _tmpModifiedAtEpochMs = _cursor.getLong(_cursorIndexOfModifiedAtEpochMs);
            final Long _tmpLastOpenedAtEpochMs;
            if (_cursor.isNull(_cursorIndexOfLastOpenedAtEpochMs)) {
              _tmpLastOpenedAtEpochMs = null;
            } else {
              _tmpLastOpenedAtEpochMs = _cursor.getLong(_cursorIndexOfLastOpenedAtEpochMs);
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
            _item = new HydraToolEntity(_tmpToolId,_tmpDocumentId,_tmpCreatedAtEpochMs,_tmpModifiedAtEpochMs,_tmpLastOpenedAtEpochMs,_tmpPayloadFormatVersion,_tmpNonce,_tmpCiphertext);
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

  // No type converters are needed, since every column maps directly to a String, long, Long, int
  // or byte array.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
