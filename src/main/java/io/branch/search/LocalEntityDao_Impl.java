/*
 * Implements the local_entities queries on a Room database. Writes go through a precompiled insert
 * adapter and a shared delete statement, each inside its own transaction; reads run a SQL query
 * and map every cursor row to a LocalEntity by column name. replaceAll wraps the inherited
 * clear-then-insert in one transaction.
 */
package io.branch.search;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class LocalEntityDao_Impl extends LocalEntityDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<LocalEntity> __insertionAdapterOfLocalEntity;

  /**
   * Acquired and released around each clear so the compiled DELETE is reused.
   */
  public final SharedSQLiteStatement __preparedStmtOfClear;

  public LocalEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once per DAO and bound per entity; insert(List) runs the statement for each element.
    this.__insertionAdapterOfLocalEntity = new EntityInsertionAdapter<LocalEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts with an existing row's key or unique constraint
        // overwrite it instead of failing the batch.
        return "INSERT OR REPLACE INTO `local_entities`(`package_name`,`user_id`,`shortcut_id`,`hashed_shortcut_id`,`name`,`rank`,`is_dynamic`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalEntity value) {
        // Nullable fields are bound as SQL NULL when null; positions 1 to 7 follow the column list
        // above.
        if (value.packageName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.packageName);
        }
        if (value.userId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.userId);
        }
        if (value.shortcutId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.shortcutId);
        }
        if (value.hashedShortcutId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.hashedShortcutId);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        stmt.bindLong(6, value.rank);
        final int _tmp;
        // The boolean is stored as 1 or 0; reads treat any nonzero value as true.
        _tmp = value.isDynamic ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_entities";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<LocalEntity> entities) {
    // One transaction covers the whole list: an exception skips setTransactionSuccessful, and
    // endTransaction rolls back every insert.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LocalEntity> getByPackages(List<String> packageNames) {
    // Builds one placeholder per package name, so two names give IN(?,?), and binds them from
    // index 1 in list order.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_entities WHERE package_name IN(");
    final int _inputSize = packageNames.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Rows come back with the lowest rank first.
    _stringBuilder.append(") ORDER BY rank ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // The query object is sized for exactly _argCount arguments, matching the placeholders
    // appended above.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : packageNames) {
      if (_item == null) {
        // A null name is bound as SQL NULL, which matches no row under IN.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
      final int _cursorIndexOfShortcutId = _cursor.getColumnIndexOrThrow("shortcut_id");
      final int _cursorIndexOfHashedShortcutId = _cursor.getColumnIndexOrThrow("hashed_shortcut_id");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfRank = _cursor.getColumnIndexOrThrow("rank");
      final int _cursorIndexOfIsDynamic = _cursor.getColumnIndexOrThrow("is_dynamic");
      // Sized from the cursor's row count, so no matching rows give an empty list.
      final List<LocalEntity> _result = new ArrayList<LocalEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalEntity _item_1;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final Long _tmpUserId;
        // Checked for NULL first so a missing user id stays null instead of being read as a
        // number.
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final String _tmpShortcutId;
        _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
        final String _tmpHashedShortcutId;
        _tmpHashedShortcutId = _cursor.getString(_cursorIndexOfHashedShortcutId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final int _tmpRank;
        _tmpRank = _cursor.getInt(_cursorIndexOfRank);
        final boolean _tmpIsDynamic;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDynamic);
        _tmpIsDynamic = _tmp != 0;
        _item_1 = new LocalEntity(_tmpPackageName,_tmpUserId,_tmpShortcutId,_tmpHashedShortcutId,_tmpLabel,_tmpRank,_tmpIsDynamic);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor and query are released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same mapping as getByPackages but over every row, with no ORDER BY, so row order is whatever
   * SQLite returns.
   */
  @Override
  public List<LocalEntity> getAll() {
    final String _sql = "SELECT * FROM local_entities";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
      final int _cursorIndexOfShortcutId = _cursor.getColumnIndexOrThrow("shortcut_id");
      final int _cursorIndexOfHashedShortcutId = _cursor.getColumnIndexOrThrow("hashed_shortcut_id");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfRank = _cursor.getColumnIndexOrThrow("rank");
      final int _cursorIndexOfIsDynamic = _cursor.getColumnIndexOrThrow("is_dynamic");
      final List<LocalEntity> _result = new ArrayList<LocalEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalEntity _item;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final String _tmpShortcutId;
        _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
        final String _tmpHashedShortcutId;
        _tmpHashedShortcutId = _cursor.getString(_cursorIndexOfHashedShortcutId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final int _tmpRank;
        _tmpRank = _cursor.getInt(_cursorIndexOfRank);
        final boolean _tmpIsDynamic;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDynamic);
        _tmpIsDynamic = _tmp != 0;
        _item = new LocalEntity(_tmpPackageName,_tmpUserId,_tmpShortcutId,_tmpHashedShortcutId,_tmpLabel,_tmpRank,_tmpIsDynamic);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clear() {
    // The statement is acquired before the transaction and released in finally after it ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public void replaceAll(List<LocalEntity> entities) {
    __db.beginTransaction();
    try {
      // The inherited clear and insertAll join this transaction, so if the insert fails the
      // rollback restores the cleared rows.
      super.replaceAll(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
