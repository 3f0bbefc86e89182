/*
 * Opens the ORMLite-backed SQLite database ikids.db at version 1. When the database is first
 * created, it makes tables for Category, Package, Web and StatisticsValue. It can empty all four
 * tables and hands out one DAO per entity. Each DAO is fetched on first request and cached on this
 * helper instance.
 */
package ru.norlevo.ikidslight.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.data.StatisticsValue;
import ru.norlevo.ikidslight.data.Web;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private final String TAG = this.getClass().getName();
	// имя бд
	private static final String DATABASE_NAME = "ikids.db";
	// версия базы данных
	private static final int DATABASE_VERSION = 1;

	// DAO
	private Dao<Category, Integer> categoryDao;
	private Dao<Package, Integer> packageDao;
	private Dao<Web, Integer> webDao;
	private Dao<StatisticsValue, Integer> statisticDao;

	// конструктор
	public DatabaseHelper(Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	
	/**
	 * Runs when the database file is first created. Tables are created in a fixed order, and an
	 * SQLException stops the remaining createTable calls. That exception is only logged, so the
	 * caller is not told.
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, Package.class);
			TableUtils.createTable(connectionSource, Web.class);
			TableUtils.createTable(connectionSource, StatisticsValue.class);
		} catch (SQLException e) {
			Log.e(TAG, "Could not create new table", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
	}
	
	/**
	 * Deletes the rows in every table but keeps the tables. If one clearTable fails, the ones
	 * after it are skipped and the error is only logged.
	 */
	public void clear() {
		try {
			
			TableUtils.clearTable(connectionSource, Category.class);
			TableUtils.clearTable(connectionSource, Package.class);
			TableUtils.clearTable(connectionSource, Web.class);
			TableUtils.clearTable(connectionSource, StatisticsValue.class);
		} catch (SQLException e) {
			Log.e(TAG, "Could not upgrade the tables", e);
		}
	}
	

	/**
	 * The first call asks ORMLite for the DAO and stores it, and later calls return that same
	 * object. The other three getters follow the same pattern.
	 */
	public Dao<Category, Integer> getCategoryDao() throws SQLException {
		if (categoryDao == null) {
			categoryDao = getDao(Category.class);
		}
		return categoryDao;
	}

	public Dao<Package, Integer> getPackageDao() throws SQLException {
		if (packageDao == null) {
			packageDao = getDao(Package.class);
		}
		return packageDao;
	}
	
	public Dao<Web, Integer> getWebDao() throws SQLException {
		if (webDao == null) {
			webDao = getDao(Web.class);
		}
		return webDao;
	}
	
	
	
	public Dao<StatisticsValue, Integer> getStatisticDao() throws SQLException {
		if (statisticDao == null) {
			statisticDao = getDao(StatisticsValue.class);
		}
		return statisticDao;
	}
	
}
