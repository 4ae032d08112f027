// Replaces xUtils 2 DbUtils over android.database.sqlite: one table per class (its simple name),
// one TEXT column per field, the field id the key; values go in as SQL parameters.
package com.lidroid.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.exception.DbException;

public class DbUtils {
	private final SQLiteOpenHelper helper;

	private DbUtils(DaoConfig config) {
		helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static DbUtils create(DaoConfig config) {
		return new DbUtils(config);
	}

	public void createTableIfNotExist(Class<?> type) throws DbException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + type.getSimpleName() + "\" (");
		String sep = "";
		for (Field f : fields(type)) {
			// Every column is TEXT whatever the field's type, unlike xUtils, which picks the
			// column type from the field type.
			sql.append(sep).append('"').append(f.getName()).append("\" TEXT")
					.append("id".equals(f.getName()) ? " PRIMARY KEY" : "");
			sep = ", ";
		}
		try {
			helper.getWritableDatabase().execSQL(sql.append(')').toString());
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** Inserts the object, replacing a row with the same id. */
	public void save(Object entity) throws DbException {
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object v = f.get(entity);
				values.put(f.getName(), v == null ? null : v.toString());
			}
			helper.getWritableDatabase().insertWithOnConflict(entity.getClass().getSimpleName(), null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public <T> List<T> findAll(Class<T> type) throws DbException {
		List<T> list = new ArrayList<T>();
		Cursor c = null;
		try {
			c = helper.getReadableDatabase().query(type.getSimpleName(), null, null, null, null, null, null);
			while (c.moveToNext()) {
				T item = type.getDeclaredConstructor().newInstance();
				for (Field f : fields(type)) {
					int i = c.getColumnIndex(f.getName());
					// Only String fields are read back; other fields keep what the no-argument
					// constructor gave them, unlike xUtils, which converts each supported field
					// type through its column converters.
					if (i >= 0 && f.getType() == String.class) f.set(item, c.getString(i));
				}
				list.add(item);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null) c.close();
		}
		return list;
	}

	public void deleteById(Class<?> type, Object id) throws DbException {
		try {
			helper.getWritableDatabase().delete(type.getSimpleName(), "\"id\" = ?", new String[] { String.valueOf(id) });
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	public static class DaoConfig {
		private final Context context;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;

		public DaoConfig(Context context) {
			this.context = context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}
	}
}
