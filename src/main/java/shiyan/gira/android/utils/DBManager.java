/*
 * Locates, seeds and opens the app's SQLite databases. The constructor picks a versioned file
 * name. openDatabase() opens that file, copying it in from a staging file on external storage when
 * it is absent, and otherwise falls back to copying the bundled asset into a fixed-name file.
 * openInnerDatabase() separately opens a locally created database and makes sure its favourites,
 * search history and user tables exist. Each open call stores its handle in the shared database
 * field, which tabbleIsExist() and closeDatabase() then use, so an open call must come first.
 */
package shiyan.gira.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import shiyan.gira.android.AppContext;

public class DBManager {

	/**
	 * android上默认的数据库存放路径为：/data/data/PACKAGE_NAME/databases
	 * /data/data/shiyan.gira.android/databases
	 */
	public final static String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ DBManager.PACKAGE_NAME + "/databases";

	/**
	 * Staging copy of the versioned database; it is deleted once it has been copied into DB_PATH,
	 * so it seeds the file at most once.
	 */
	private final static String FILEPATH="/mnt/sdcard/gira/data/tmp/hbyoo_data";
	
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Chunk size, in bytes, for the file copies in both private open methods.
	 */
	private final int BUFFER_SIZE = 400000;

	private String db_name;

	public DBManager(Context context) {
		this.context = context;

		String db_version = ((AppContext) context.getApplicationContext())
				.getCurrentDataVersion();

		// Example: a data version of "v3" gives "v3.db"; with no version, versionCode 12 gives
		// "hbyoo_v12.db"; if the package lookup throws, the name is "hbyoo.db".
		if (!StringUtils.isEmpty(db_version)) {
			db_name = db_version + ".db";
		} else {

			try {
				db_name = "hbyoo" + "_v"
						+ context.getPackageManager().getPackageInfo(
								context.getPackageName(), 0).versionCode
						+ ".db";
			} catch (Exception ex) {

				db_name = "hbyoo" + ".db";
			}
		}

	}

	public SQLiteDatabase getDatabase() {
		return this.database;
	}

	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	public SQLiteDatabase openDatabase() {

		this.database = this.openDatabase(DB_PATH + "/" + this.db_name);

		// A null result means the versioned file could not be found, copied from FILEPATH or
		// opened. The fallback then opens ORIGIN_DB_NAME instead, so the handle may point at a
		// different file than db_name.
		if (this.database == null) {
			this.database = this.openDatabaseFromAssets();
		}

		return this.database;
	}

	/**
	 * 打开内部数据库
	 * 
	 * @return
	 */
	public SQLiteDatabase openInnerDatabase() {

		// openOrCreateDatabase creates inner.db when it is missing; the create-if-not-exists
		// statements below leave existing tables and rows alone on repeated calls.
		this.database = SQLiteDatabase.openOrCreateDatabase(DB_PATH + "/"
				+ INNER_DB_NAME, null);

		if (this.database != null) {

			// Each table is created in its own try, so a failure on one does not skip the others.
			// addtime defaults to the local time of insertion.
			try {

				this.database
						.execSQL("create table if not exists tb_favorite" + "("
								+ "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," // 索引
								+ "\"type\" INTEGER," // 类型
								+ "\"target_id\" INTEGER," // 目标ID（如新闻ID、活动ID)
								+ "\"image\" VARCHAR(100)," // 标题图片
								+ "\"title\" VARCHAR(100)," // 标题
								+ " \"addtime\" TIMESTAMP default (datetime('now', 'localtime'))" + // 收藏时间
								");");

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				this.database.execSQL("create table if not exists tb_search_history" //搜索历史表
						+ "(" + "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," // 索引
						+ "\"type\" VARCHAR(20)," // 类型(SHOP, NEWS, FOOD, RADIO, ARTILE等)
						+ "\"keywords\" TEXT" // 关键字
						+ ");");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			/****用户表******/
			try {
				// endtime defaults to 15 days after insertion, in UTC, because no 'localtime'
				// modifier is given.
				this.database.execSQL("create table if not exists tb_user2" + "("
						+ "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," // 索引
						
						+ "\"uid\" INTEGER,"
						+ "\"nickname\" VARCHAR(100)," // 昵称
						+ "\"sex\" TINYINT(1)," // 性别
						+ "\"phone\" VARCHAR(11)," // 手机号
						+ "\"avatar\" TEXT," // 头像，保存相对路径

						+ "\"endtime\" TIMESTAMP default (datetime('now', '+15 day'))," // 过期时间，一旦过期就重新登录

						
						+ "\"lastlogin\" TINYINT(1)," // 是否为最后登录的用户
						+ "\"token\" VARCHAR(50)," // 登录的token
						+ "\"share_code\" VARCHAR(100)" // 分享码
						+ ");");
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}

		return this.database;
	}

	private SQLiteDatabase openDatabase(String dbfile) {
		try {
			// Copies only when the target is absent, so an existing database is never overwritten.
			// DB_PATH is created first because FileOutputStream cannot create missing directories.
			if (!(new File(dbfile).exists())) {

				//判断目录是否存在，不存在则创建
				if (!(new File(DB_PATH).exists())) {
					(new File(DB_PATH)).mkdirs();
					
				}

				InputStream is = new FileInputStream(FILEPATH);
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}

				fos.close();
				is.close();
				FileUtils.deleteFile(FILEPATH);
			}

			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile,
					null);
			return db;
		} catch (Exception e) {
		}
		// Any failure, including a missing FILEPATH, lands here as null so the caller can fall
		// back to the asset copy.
		return null;
	}

	private SQLiteDatabase openDatabaseFromAssets() {

		try {

			String dbfile = DB_PATH + "/" + ORIGIN_DB_NAME;

			if (!(new File(dbfile).exists())) {

				if (!(new File(DB_PATH).exists())) {
					(new File(DB_PATH)).mkdirs();

				}

				// The bundled asset hbyoo_data seeds ORIGIN_DB_NAME only on first use; later calls
				// reopen the copied file.
				InputStream is = this.context.getAssets().open("hbyoo_data");
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;

				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}

				fos.close();
				is.close();
			}

			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile,
					null);
			return db;

		} catch (Exception e) {
		}

		return null;
	}

	public void closeDatabase() {
		// Throws if no open call has set database. The field keeps the closed handle afterwards.
		this.database.close();
	}

	/**
	 * Counts the tables in sqlite_master that have the trimmed name. The result is false for a
	 * null name, for a zero count, or for any query error, including a database that was never
	 * opened.
	 */
	public boolean tabbleIsExist(String tableName) {
		boolean result = false;
		if (tableName == null) {
			return false;
		}
		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
			Cursor cursor = this.database.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}

		} catch (Exception e) {
		}
		return result;
	}

	public static final String PACKAGE_NAME = "shiyan.gira.android";

	public static final String ORIGIN_DB_NAME = "hbyoo.db";

	/**
	 * 内部数据库，程序产生
	 */
	public static final String INNER_DB_NAME = "inner.db";

}
