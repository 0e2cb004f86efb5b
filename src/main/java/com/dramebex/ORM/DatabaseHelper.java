package com.dramebex.ORM;

import android.database.sqlite.SQLiteDatabase;

import com.dramebex.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Single database of the app, holding the application table.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "dramebex.db";
	/**
	 * Raising this version makes onUpgrade drop and rebuild the table, losing its rows.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final Gson GSON = new Gson();

	private static DatabaseHelper instance;

	private DatabaseHelper() {
		super(AppUtils.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so two threads can't build two helpers on one file. AppUtils.setContext must
	 * have run before the first call.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (instance == null) {
			instance = new DatabaseHelper();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Application.class);
		} catch (SQLException e) {
			// Rethrown unchecked because the overridden method can't declare SQLException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The table only caches server data, so it is dropped and created again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// true ignores errors, so a missing table doesn't stop the rebuild.
			TableUtils.dropTable(connectionSource, Application.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	/**
	 * The DAO is created once and then served from ORMLite's DAO cache.
	 */
	public static <T> Dao<T, Object> getCachedDao(Class<T> clazz) {
		try {
			return getInstance().getDao(clazz);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stores the strings as a JSON array, so any character in them survives.
	 */
	public static String serializeStrings(Collection<String> strings) {
		return GSON.toJson(strings);
	}

	/**
	 * @return the strings of serializeStrings; an empty list for null or ""
	 */
	public static List<String> deserializeStrings(String serialized) {
		List<String> strings = null;
		if (serialized != null && serialized.length() > 0) {
			// A JSON "null" parses to null here, which then falls through to the empty list.
			strings = GSON.fromJson(serialized, new TypeToken<List<String>>() {
			}.getType());
		}
		return strings != null ? strings : new ArrayList<String>();
	}
}
