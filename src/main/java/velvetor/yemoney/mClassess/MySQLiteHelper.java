/*
 * Keeps a local SQLite store of operation items and the messages attached to them. onCreate builds
 * both tables, and onUpgrade rebuilds them from scratch. A message belongs to an item when its
 * msg_post_id equals that item's opitem_id, so delOpItem removes an item together with its
 * messages. Rows go in and come out as maps of strings. The isExists checks can supply the flag
 * that makes addEditOpItem choose between update and insert. Reading is paged: getAllOps walks
 * downward by opitem_id thirty rows at a time, and getAllmsgs walks upward by msg_id fifty rows at
 * a time.
 */
package velvetor.yemoney.mClassess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MySQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Used only by setMsgSeen, which passes it to Generic.getInfoClient.
	 */
	private Context mcontext;
	/**
	 * Raising this number makes the framework call onUpgrade on an existing database, which drops
	 * both tables and their data.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "foreDB";
	// table names and keys
	private static final String TABLE_OPITEMS = "operationsitems";
	/**
	 * The item's id as it arrives in the input map, kept apart from the local autoincrement id
	 * column; every lookup, update and page boundary uses this column, not id.
	 */
	private static final String KEY_TALBE_OPITEMS = "opitem_id";
	public static final String TABLE_MESSAGES = "messages";
	/**
	 * Duplicate checks, deletes and paging use msg_id; deleteEmptyMsgs removes the rows where it
	 * is 0.
	 */
	public static final String KEY_TABLE_MESSAGES = "msg_id";
//*******opitem_isDone :::::((0 is pendning 1 is done))
	public MySQLiteHelper(Context context) {
		// A null cursor factory gives default cursors; the database file is opened or created on
		// the first getReadableDatabase or getWritableDatabase call, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mcontext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Flags such as opitem_isDone and isseen are INTEGER columns holding 0 or 1, and dates are
		// TEXT; the id column is assigned locally by AUTOINCREMENT.
		String CREATE_TABLE_OPITEMS = "CREATE TABLE " + TABLE_OPITEMS + " ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "opitem_id INTEGER, "
				+ "opitem_operation_id INTEGER, "
				+ "opitem_name TEXT, "
				+ "opitem_number_reg TEXT, "
				+ "opitem_date_issue TEXT, "
				+ "opitem_date_bd TEXT, "
				+ "opitem_tel TEXT, "
				+ "opitem_number_sim  TEXT, "
				+ "opitem_notes TEXT, "
				+ "opitem_path_img TEXT, "
				+ "opitem_price INTEGER, "
				+ "opitem_client_id INTEGER, "
				+ "opitem_typetarif INTEGER, "
				+ "opitem_typeoperation INTEGER, "
				+ "opitem_anothersum INTEGER, "
				+ "opitem_isDone INTEGER, "
				+ "opitem_isSeen INTEGER, "
				+ "opitem_isSeenbyClient INTEGER, "
				+ "opitem_name_op TEXT, "
				+ "opitem_date_posted TEXT "
				+ ")";

		// create  table
		String CREATE_TABLE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES	+ " ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "msg_id INTEGER, "
				+ "msg_from INTEGER, " 
				+ "msg_to INTEGER, " 
				+ "msg_post_id INTEGER, " 
				+ "msg_date_posted TEXT, " 
				+ "msg_text TEXT, " 
				+ "type TEXT, "
				+ "isseen  INTEGER " 
				+ ")";

		// create tables
		db.execSQL(CREATE_TABLE_OPITEMS);
		db.execSQL(CREATE_TABLE_MESSAGES);

	}

	/**
	 * Ignores oldVersion and newVersion, so any version change deletes all stored items and
	 * messages and leaves empty tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPITEMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		// Create tables again
		onCreate(db);

	}

	// delete op and its messages
	public void delOpItem(int opitem_id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Both deletes match on the same value, so the messages whose msg_post_id equals this
		// opitem_id go with the item; an id that matches nothing changes no rows.
		db.delete(TABLE_OPITEMS, " opitem_id=? ",new String[] { String.valueOf(opitem_id) });
		db.delete(TABLE_MESSAGES, " msg_post_id=? ",new String[] { String.valueOf(opitem_id) });
		db.close(); // Closing database connection
	}

	// ***add msg
	public void addMsg(HashMap<String, String> msg) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Every key read here must be present; a missing key makes get return null, and toString
		// then throws NullPointerException before anything is inserted; numeric text is stored
		// through SQLite's INTEGER affinity.
		values.put(KEY_TABLE_MESSAGES, msg.get("msg_id").toString());
		values.put("msg_from", msg.get("msg_from").toString());
		values.put("msg_to", msg.get("msg_to").toString());
		values.put("msg_post_id", msg.get("msg_post_id").toString());
		values.put("msg_date_posted", msg.get("msg_date_posted").toString());
		values.put("msg_text", msg.get("msg_text").toString());
		values.put("type", msg.get("type").toString());
		values.put("isseen", msg.get("isseen").toString());
		// Inserting Row
		db.insert(TABLE_MESSAGES, null, values);
		db.close(); // Closing database connection

	}

	// * is exists message to msg to dont duble
	public boolean isExistsMsg(int msg_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String Query = "Select msg_id from " + TABLE_MESSAGES
				+ " where msg_id=" + msg_id;
		Cursor cursor = db.rawQuery(Query, null);
		// Only the number of matching rows matters; any count of one or more means a message with
		// this msg_id is already stored.
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}
	// *********SET MSGS SEEN
		public Boolean setMsgSeen(int msg_post_id) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			// ** 0 is false 1 is true
			values.put("isseen", "1");

			HashMap<String, String> info = Generic.getInfoClient(mcontext);

			String client_id = "c_" + info.get("client_id");
			// Which rows to update, based on the post ID
			int op = db.update(TABLE_MESSAGES, values, " msg_post_id=? ", new String[] {String.valueOf(msg_post_id) });
			if (op > 0)
				return true;
			return false;
		}

	// deleteEmptyMsgs
	public void deleteEmptyMsgs() {
		SQLiteDatabase db = this.getWritableDatabase();
		// The condition is fixed text with no placeholders, so the argument array is empty.
		db.delete(TABLE_MESSAGES, " msg_id=0 ",new String[] {});
		db.close(); // Closing database connection
	}

	// delete message
	public void deleteMsg(int msg_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MESSAGES, " msg_id=? ",new String[] { String.valueOf(msg_id) });
		db.close(); // Closing database connection
	}

	// Adding new Op item
	public void addEditOpItem(HashMap<String, String> mprofile, Boolean isExist) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only keys present in the map become columns, so an update leaves absent fields with
		// their stored values; map keys differ from column names, e.g. name_c fills opitem_name
		// and txt_notes fills opitem_notes.
		if (mprofile.containsKey("opitem_id"))
			values.put(KEY_TALBE_OPITEMS, mprofile.get("opitem_id").toString());
		if (mprofile.containsKey("operation_id"))
			values.put("opitem_operation_id", mprofile.get("operation_id").toString());

		if (mprofile.containsKey("name_c"))
			values.put("opitem_name", mprofile.get("name_c").toString());

		if (mprofile.containsKey("number_reg"))
			values.put("opitem_number_reg", mprofile.get("number_reg").toString());

		// date stored as year-month-day
		if (mprofile.containsKey("yis") && mprofile.containsKey("mis")
				&& mprofile.containsKey("dis")&& !mprofile.get("yis").equals("السنة")&&!mprofile.get("mis").equals("الشهر")&&!mprofile.get("dis").equals("اليوم")) {

			// The parts are joined with hyphens exactly as given, with no padding, so a one-digit
			// month stays one digit.
			String date_issue = mprofile.get("yis").toString() + "-"+ mprofile.get("mis").toString() + "-"+ mprofile.get("dis").toString();
			values.put("opitem_date_issue", date_issue);
		}

		if (mprofile.containsKey("ybd") && mprofile.containsKey("mbd")
				&& mprofile.containsKey("dbd")&& !mprofile.get("ybd").equals("السنة")&&!mprofile.get("mbd").equals("الشهر")&&!mprofile.get("dbd").equals("اليوم")) {

			String date_bd = mprofile.get("ybd").toString() + "-"+ mprofile.get("mbd").toString() + "-"+ mprofile.get("dbd").toString();
			values.put("opitem_date_bd", date_bd);
		}
		if (mprofile.containsKey("tel"))
			values.put("opitem_tel", mprofile.get("tel").toString());

		if (mprofile.containsKey("number_sim"))
			values.put("opitem_number_sim", mprofile.get("number_sim").toString());

		if (mprofile.containsKey("opitem_path_img"))
			values.put("opitem_path_img", mprofile.get("opitem_path_img").toString());

		if (mprofile.containsKey("opitem_date_posted"))
			values.put("opitem_date_posted", mprofile.get("opitem_date_posted").toString());

		if (mprofile.containsKey("opitem_price"))
			values.put("opitem_price", mprofile.get("opitem_price").toString());

		if (mprofile.containsKey("client_id"))
			values.put("opitem_client_id", mprofile.get("client_id").toString());

		if (mprofile.containsKey("typetarif"))
			values.put("opitem_typetarif", mprofile.get("typetarif").toString());

		if (mprofile.containsKey("typeoperation"))
			values.put("opitem_typeoperation", mprofile.get("typeoperation").toString());

		if (mprofile.containsKey("anothersum"))
			values.put("opitem_anothersum", mprofile.get("anothersum").toString());

		// When both anothersum and opitem_anothersum are supplied, this later put overwrites the
		// earlier value.
		if (mprofile.containsKey("opitem_anothersum"))
			values.put("opitem_anothersum", mprofile.get("opitem_anothersum").toString());

		if (mprofile.containsKey("opitem_name_op"))
			values.put("opitem_name_op", mprofile.get("opitem_name_op").toString());



		if (mprofile.containsKey("txt_notes"))
			values.put("opitem_notes", mprofile.get("txt_notes").toString());
		// when add default isdone is false and is seen is 0 
		if (!isExist) {
			// New rows start with all three flags at 0, which isExistOpsunDone counts as undone;
			// updates leave the flags alone, so a done or seen state survives an edit.
			values.put("opitem_isSeen", "0");
			values.put("opitem_isDone", "0");
			values.put("opitem_isSeenbyClient", "0");
		}
		
		if (isExist) {
			// Requires opitem_id in the map, or get returns null and toString throws; every row
			// sharing that opitem_id is updated.
			db.update(TABLE_OPITEMS, values, KEY_TALBE_OPITEMS + " = ?",
					new String[] { mprofile.get("opitem_id").toString() });

		} else {

			// No check for an existing opitem_id happens here; the isExist flag alone decides, so
			// passing false for a stored id adds a second row.
			db.insert(TABLE_OPITEMS, null, values);

		}

		db.close(); // Closing database connection
	}

	// * is exists operation to do not insert if exists
	public boolean isExistsOpItem(int opitem_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String Query = "Select opitem_id from " + TABLE_OPITEMS
				+ " where opitem_id=" + opitem_id;
		Cursor cursor = db.rawQuery(Query, null);
		// Same counting check as isExistsMsg, applied to opitem_id.
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}

	// Getting operatoin items
	public ArrayList<HashMap<String, String>> getAllOps(int opid) {
		ArrayList<HashMap<String, String>> operations = new ArrayList<HashMap<String, String>>();
		// With opid of 0 or less, this returns the 30 rows with the highest opitem_id, newest
		// first. Otherwise it returns the 30 rows just below opid, newest first.
		String query = "SELECT  * FROM " + TABLE_OPITEMS + "  order by  " + KEY_TALBE_OPITEMS + " desc limit 30";
		if (opid > 0)
			query = "SELECT  * FROM " + TABLE_OPITEMS + " where " + KEY_TALBE_OPITEMS + "<" + opid + "  order by " + KEY_TALBE_OPITEMS + " desc limit 30";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		int op = 0;
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> currentsHashMap = new HashMap<String, String>();
				// Every column is copied under its own name, including the local id, so the keys
				// are column names such as opitem_name rather than the input keys addEditOpItem
				// accepts.
				String[] columnNames = cursor.getColumnNames();

				for (String name : columnNames) {
					// getString returns null for NULL columns, so map values can be null for
					// fields that were never set.
					currentsHashMap.put(name, cursor.getString(cursor
							.getColumnIndex(name)));
				}

				operations.add(currentsHashMap);
				op++;

			} while (cursor.moveToNext());
		}
		cursor.close();
		return operations;
	}

	// ***get messages by limit
	public ArrayList<HashMap<String, String>> getAllmsgs(int msgid, int op_id) {
		ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
		// Pages forward within one item: with msgid 0 or less, the first 50 by msg_id come back in
		// ascending order; with msgid 120, the next 50 whose msg_id is above 120 come back.
		String query = "SELECT  * FROM " + TABLE_MESSAGES + " where msg_post_id=" + op_id + " order by  " + KEY_TABLE_MESSAGES + " asc limit 50";
		if (msgid > 0)
			query = "SELECT  * FROM " + TABLE_MESSAGES + " where msg_post_id="
					+ op_id + " and " + KEY_TABLE_MESSAGES + ">" + msgid
					+ "  order by " + KEY_TABLE_MESSAGES + " asc limit 50";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		int op = 0;
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> currentsHashMap = new HashMap<String, String>();
				// Unlike getAllOps, only these eight columns are copied and the local id is left
				// out.
				currentsHashMap.put("msg_id", cursor.getString(cursor
						.getColumnIndex("msg_id")));
				currentsHashMap.put("msg_post_id", cursor.getString(cursor
						.getColumnIndex("msg_post_id")));
				currentsHashMap.put("msg_text", cursor.getString(cursor
						.getColumnIndex("msg_text")));

				currentsHashMap.put("msg_date_posted", cursor.getString(cursor
						.getColumnIndex("msg_date_posted")));

				currentsHashMap.put("msg_from", cursor.getString(cursor
						.getColumnIndex("msg_from")));

				currentsHashMap.put("msg_to", cursor.getString(cursor
						.getColumnIndex("msg_to")));
				currentsHashMap.put("type", cursor.getString(cursor
						.getColumnIndex("type")));
				currentsHashMap.put("isseen", cursor.getString(cursor
						.getColumnIndex("isseen")));
				messages.add(currentsHashMap);
				op++;

			} while (cursor.moveToNext());
		}
		cursor.close();
		// return messages list
		return messages;
	}

	
	// ***is there any operation item not done yet
		public boolean isExistOpsunDone() {
			SQLiteDatabase db = this.getReadableDatabase();
			// True if any item has opitem_isDone equal to 0; a row whose flag is NULL would not
			// match this test.
			String Query = "Select opitem_id from " + TABLE_OPITEMS+  " where opitem_isDone=0";
			Cursor cursor = db.rawQuery(Query, null);
			if (cursor.getCount() <= 0) {
				cursor.close();
				return false;
			}
			cursor.close();
			return true;
		}
	//*********set operation item done
		public Boolean setOpItemDone( int opitem_id) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			// ** 0 is false 1 is true
			values.put("opitem_isDone", "1");
			// Which row to update, based on the ID
			int op = db.update(TABLE_OPITEMS, values, KEY_TALBE_OPITEMS + " = ?",
					new String[] { String.valueOf(opitem_id) });
			// update returns the number of rows changed, so false means no item has this
			// opitem_id.
			if (op > 0)
				return true;
			return false;

		}
		
		//*********set client set opitem done is seen
				public Boolean setOpItemSeenifDone( int opitem_id) {
					SQLiteDatabase db = this.getWritableDatabase();

					ContentValues values = new ContentValues();
					// ** 0 is false 1 is true
					values.put("opitem_isSeenbyClient", "1");
					// Which row to update, based on the ID
					int op = db.update(TABLE_OPITEMS, values, KEY_TALBE_OPITEMS + " = ? and  opitem_isDone=1",
							new String[] { String.valueOf(opitem_id) });
					// The extra opitem_isDone=1 condition means an item that is not yet done stays
					// unseen, and this returns false even when the id exists.
					if (op > 0)
						return true;
					return false;

				}
	
}
