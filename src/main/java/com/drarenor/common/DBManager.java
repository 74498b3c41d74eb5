/*
 * SQLite helper for database x1.db, schema version 5. The constructor opens a writable database,
 * which runs onCreate or onUpgrade. Every other method then uses that single db handle. The tables
 * are favor (id, nick pairs), OWNNUMBER, LOGIN_INFO, PUSH_INFO, PUSH_SEQ and MQTT_TOPIC.
 * LOGIN_INFO and PUSH_INFO act as one-row stores: their update methods use no WHERE clause.
 * onUpgrade rebuilds favor and carries push and marketing settings into SharedPref according to
 * the old version.
 */
package com.drarenor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarenor.data.DBData;
import com.drarenor.smarton.R;

import java.util.ArrayList;

public class DBManager extends SQLiteOpenHelper {
	public static String DEBUG_TAG = "DBManager";
	private static final String DATABASE_NAME = "x1.db";
	private static final int DATABASE_VERSION = 5;
	private static final String TABLE_NAME = "favor";
	private SQLiteDatabase db;
	private Context ctx;

	/**
	 * 생성자
	 * 
	 * @param context
	 */
	public DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// ctx must be set before getWritableDatabase on the next line, because an upgrade
		// triggered there runs onUpgrade, which reads ctx.
		ctx = context;
		db = getWritableDatabase();
	}

	/**
	 * 테이블 생성
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table is created with IF NOT EXISTS, so onUpgrade can call this after dropping
		// only favor, and existing tables and rows stay untouched.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "id TEXT not null, " +
				"nick TEXT not null) ";
		db.execSQL(sql);

		db.execSQL("CREATE TABLE IF NOT EXISTS OWNNUMBER (OWN_NUM VARCHAR(40))");
		db.execSQL("CREATE TABLE IF NOT EXISTS LOGIN_INFO "
				+ "(ID TEXT NOT NULL, CORP TEXT, " +
				"REG_ID VARCHAR(256) )");
		db.execSQL("CREATE TABLE IF NOT EXISTS PUSH_INFO (IS_RECEIVE TEXT DEFAULT 'N')");
		db.execSQL("CREATE TABLE IF NOT EXISTS PUSH_SEQ (SEQ TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE IF NOT EXISTS MQTT_TOPIC (TOPIC_NAME TEXT NOT NULL PRIMARY KEY)");
	}

	public void insert_PushSeq(String pushSeq) {
		DLog.i(DEBUG_TAG, "insert push_seq : " + pushSeq);
		// SEQ is the primary key, so inserting a value already present makes execSQL throw. A null
		// argument is stored as the text "null" through String.valueOf.
		db.execSQL("INSERT INTO PUSH_SEQ VALUES(?)", new Object[] { String.valueOf(pushSeq) });
	}

	/**
	 * Returns the stored SEQ equal to pushSeq, or an empty string when there is none, so callers
	 * can use it as an existence check before insert_PushSeq.
	 */
	public String select_pushSeq(String pushSeq) {
		String columns[] = { "SEQ"};
		String selection = "seq=?";
		String selectionArgs[] = { pushSeq };

		String result = "";
		Cursor ciCursor = null;

		try {
			ciCursor = db.query("PUSH_SEQ", columns, selection, selectionArgs, null, null, null);

			if (ciCursor.moveToFirst()) {
				result = ciCursor.getString(0);
				DLog.i(DEBUG_TAG, "select push_seq " + " param : " + pushSeq + ", result : " + result);
			}
			ciCursor.close();
		} catch (Exception e) {
			DLog.d("select_pushSeq", e.toString());
			ciCursor.close();
		} finally {
			ciCursor.close();
		}

		return result;
	}

	public void insert_PushInfo(String pushInfo) {
		DLog.i(DEBUG_TAG, "insert push_info : " + pushInfo);
		db.execSQL("INSERT INTO PUSH_INFO VALUES(?)", new Object[] { String.valueOf(pushInfo) });
	}

	/**
	 * Reads only the first row: returns "Y" when IS_RECEIVE is "Y", "N" for any other value, and
	 * an empty string when the table has no rows.
	 */
	public String select_pushInfo() {
		String columns[] = { "IS_RECEIVE" };
		String result = "";
		Cursor ciCursor = null;

		try {
			ciCursor = db.query("PUSH_INFO", columns, null, null, null, null, null);

			if (ciCursor.moveToFirst()) {
				if (ciCursor.getString(0).equals("Y")) {
					result = "Y";
				} else {
					result = "N";
				}
			}
			ciCursor.close();
		} catch (Exception e) {
			DLog.d("select_pushInfo", e.toString());
			ciCursor.close();
		} finally {
			ciCursor.close();
		}
		return result;
	}

	public int update_pushInfo(String pushInfo) {
		ContentValues values = new ContentValues();
		values.put("IS_RECEIVE", pushInfo);
		// With no WHERE clause every row is updated. The return value is the row count, 0 on an
		// empty table, in which case insert_PushInfo has to come first.
		return db.update("PUSH_INFO", values, null, null);
	}

	public void insert_loginInfo(String id, String corp, String push_id) {
		DLog.i(DEBUG_TAG, "insert login info : " + id + " / " + corp + " / " + push_id + " / ");

		ContentValues values = new ContentValues();
		values.put("ID", id);
		values.put("CORP", corp);
		values.put("REG_ID", push_id);

		// The positional values follow the column order ID, CORP, REG_ID given in onCreate.
		db.execSQL("INSERT INTO LOGIN_INFO VALUES(?,?,?)",
				new Object[] { String.valueOf(id), String.valueOf(corp), String.valueOf(push_id) });

		DLog.i(DEBUG_TAG, "insert login info result: " + "??");
	}

	/**
	 * 로그인 정보 조회
	 * 
	 * @return cursor 값 - ID, CORP, REG_ID
	 **/

	public Cursor select_loginInfo() {
		DLog.i(DEBUG_TAG, " select_loginInfo ");
		// The caller owns the returned cursor and has to close it.
		return db.query("LOGIN_INFO", new String[] { "ID", "CORP", "REG_ID"}, null,
				null, null, null, null);
	}

	public int update_loginInfo(String id, String corp, String push_id) {
		DLog.i(DEBUG_TAG, "update login info : " + id + " / " + corp + " / " + push_id + " / ");

		ContentValues values = new ContentValues();
		values.put("ID", id);
		values.put("CORP", corp);
		values.put("REG_ID", push_id);

		// Overwrites all rows in LOGIN_INFO and returns the count. It returns 0 and stores nothing
		// when no row was inserted before.
		return db.update("LOGIN_INFO", values, null, null);
	}

	/**
	 * 로그인 정보를 임시값으로 update
	 * 
	 * @return updated count
	 **/
	public int delete_login_info() {
		Cursor ciCursor = null;

		try {
			ciCursor = db.query("LOGIN_INFO", new String[] { "CORP", "REG_ID" },
					null, null, null, null, null);
			if (ciCursor.moveToFirst()) {
				ciCursor.getString(0);
				ciCursor.getString(1);
			}
			ciCursor.close();
		} catch (Exception e) {
			DLog.d("select_pushInfo", e.toString());
			ciCursor.close();
		} finally {
			ciCursor.close();
		}

		// The row is kept, not deleted; its columns are overwritten with placeholder values. ID is
		// NOT NULL, so it cannot be cleared to null.
		ContentValues values = new ContentValues();
		values.put("ID", "tmp");
		values.put("CORP", "Y");
		values.put("REG_ID", "tmp");

		int count = db.update("LOGIN_INFO", values, null, null);
		DLog.i(DEBUG_TAG, "delete login info result: " + count);
		return count;
	}

	/*
	 * 업그레이드시 하위버전에서 동작
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The favor table is dropped on every upgrade, so saved favorites are lost. onCreate then
		// recreates it along with any missing tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
		String isReceive = "";
		String isMarketing = "";
		DLog.d("db version", "old : " + oldVersion + " ---- " + "new : " + newVersion);
		// The switch has no fall-through, so only the step for the starting version runs. An
		// upgrade from 1 to 5 runs case 1 only.
		switch (oldVersion) {
		case 1:
			DLog.d("db push_info", "case1");
			Cursor c = db.rawQuery("SELECT * FROM PUSH_INFO", null);
			if (c.moveToFirst()) {
				isReceive = c.getString(0);
				DLog.d("db push_info", "PUSH_INFO - IS_RECEIVE : " + isReceive);
			}
			c.close();

			// A single stored flag feeds both preferences: "Y" sets push and marketing to true,
			// and anything else, including no row, sets both to false.
			if (isReceive.equals("Y")) {
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_PUSH), true);
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_MARKETING),
						true);
			} else {
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_PUSH), false);
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_MARKETING),
						false);
			}
			break;
		case 2:
			DLog.d("db push_info", "case2");
			// Reads the first two columns of the first row, then rebuilds PUSH_INFO with one
			// column. For example, IS_RECEIVE "Y" with marketing "N" gives push true, marketing
			// false and a stored 'N'.
			Cursor ciCursor = db.rawQuery("SELECT * FROM PUSH_INFO", null);
			if (ciCursor.moveToFirst()) {
				isReceive = ciCursor.getString(0);
				isMarketing = ciCursor.getString(1);
				DLog.d("db push_info", "PUSH_INFO - IS_RECEIVE : " + isReceive);
				DLog.d("db push_info", "PUSH_INFO - IS_MARKETING : " + isMarketing);
			}
			ciCursor.close();

			if (isReceive.equals("Y")) {
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_PUSH), true);
			} else {
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_PUSH), false);
			}
			if (isMarketing.equals("Y")) {
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_MARKETING),
						true);
			} else {
				SharedPref.put(ctx,
						ctx.getString(R.string.COMMON_VAL_SP_OK_MARKETING),
						false);
			}
			db.execSQL("DROP TABLE IF EXISTS PUSH_INFO");
			db.execSQL("CREATE TABLE IF NOT EXISTS PUSH_INFO (IS_RECEIVE TEXT DEFAULT 'N')");
			// The rebuilt single-column table holds 'Y' only when both old flags were "Y".
			if (isReceive.equals("Y") && isMarketing.equals("Y")) {
				db.execSQL("INSERT INTO PUSH_INFO(IS_RECEIVE) VALUES('Y')");
			} else {
				db.execSQL("INSERT INTO PUSH_INFO(IS_RECEIVE) VALUES('N')");
			}
			break;
		case 3:
			db.execSQL("DROP TABLE IF EXISTS PUSH_INFO");
			db.execSQL("CREATE TABLE IF NOT EXISTS PUSH_INFO (IS_RECEIVE TEXT DEFAULT 'N')");
			// In this case the new row comes from the values SHPre returns, not from the old table
			// contents.
			if (SHPre.getPush() && SHPre.getMarketing()) {
				db.execSQL("INSERT INTO PUSH_INFO(IS_RECEIVE) VALUES('Y')");
			} else {
				db.execSQL("INSERT INTO PUSH_INFO(IS_RECEIVE) VALUES('N')");
			}
			break;
		case 4:
			SharedPref.put(ctx, "appInit", false);
			break;
		default:
			break;
		}
	}

	/**
	 * 파보라, 프로젝트 데이터 저장
	 * 
	 * @param id
	 * @param nick
	 */
	public void insert(String id, String nick) {
		// Rows are not unique, so calling this twice with the same id stores two rows.
		db.execSQL("INSERT INTO favor('id', 'nick') values (?, ?)",
				new Object[] { String.valueOf(id), String.valueOf(nick) });
	}

	/**
	 * OWN NUMBER 저장
	 * 
	 * @param ownNum
	 */
	public void insert_ownNum(String ownNum) {
		// OWNNUMBER has no key, so repeated inserts pile up rows, and select_ownNum returns only
		// the first one.
		db.execSQL("INSERT INTO OWNNUMBER values(?)", new Object[] { String.valueOf(ownNum) });
	}

	/**
	 * OWN NUMBER 조회
	 */
	public String select_ownNum() {
		// result value
		String result = "";
		// query value
		String col1 = "OWN_NUM";
		Cursor ciCursor = null;
		try {
			ciCursor = db.query("OWNNUMBER", new String[] { col1 }, null, null,
					null, null, null);
			if (ciCursor.moveToFirst()) {
				result = ciCursor.getString(0);
			}
			ciCursor.close();
		} catch (Exception e) {
			DLog.d("select_ownNum", e.toString());
			ciCursor.close();
		} finally {
			ciCursor.close();
		}

		return result;
	}

	/**
	 * 저장된 파보라, 프로젝트 전체 삭제
	 */
	public void clearAll() {
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * 파라미터 파보라, 프로젝트 삭제
	 * 
	 * @param id
	 */
	public void clearAt(String id) {
		// Removes every row with this id, including duplicates.
		db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE id=?", new Object[] { String.valueOf(id) });
	}

	/**
	 * 파보라, 프로젝트 Cursor 조회
	 * 
	 * @return cursor 값 - id, nick
	 */
	public Cursor cursorSelectAll() {
		return db.query(TABLE_NAME, new String[] { "id", "nick" }, null,
				null, null, null, null);
	}

	/**
	 * 파보라, 프로젝트 전체 조회
	 * 
	 * @return List - new DBData().id / new DBData().nick
	 */
	public ArrayList<DBData> listSelectAll() {
		// Rows are added in query order. If no rows exist the list is empty. If an exception
		// occurs partway through, the items read before it are still returned.
		ArrayList<DBData> list = new ArrayList<DBData>();
		Cursor ciCursor = null;
		DBData item;
		try {
			ciCursor = db.query(TABLE_NAME, new String[] { "id", "nick" }, null,
					null, null, null, null);
			if (ciCursor.moveToFirst()) {

				do {
					item = new DBData();
					item.id = ciCursor.getString(0);
					item.nick = ciCursor.getString(1);
					DLog.i("pdf", "<favor id> : " + ciCursor.getString(0));
					DLog.i("pdf", "<favor nick> : " + ciCursor.getString(1));
					list.add(item);
				} while (ciCursor.moveToNext());
			}
			ciCursor.close();
		} catch (Exception e) {
			DLog.d("listSelectAll", e.toString());

		} finally {
			if (ciCursor != null) {
				ciCursor.close();
			}
		}

		return list;
	}

}
