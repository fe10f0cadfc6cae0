/*
 * Stores chat messages per owner in a local SQLite table and answers paging,
 * latest-per-conversation and unread-count queries. save(params, isMyself) takes the raw body
 * JSON, pulls type, cate, cateid, sender and sent out of it with parse, replaces any row with the
 * same msgid and owner, and emits an "updateInfo" event. saveTemp wraps unsent text into such a
 * body before saving it. Reads go through the private query, which returns row maps, or
 * queryContent, which returns content strings only. Database work runs inside synchronized(this)
 * on the singleton from getInstance, which also creates the static magicSQLite that prepareDB
 * opens from.
 */
package com.evmelin.android.edu.tj25ms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tj25ms.Helper;

import net.fennono.android.utils.MagicSQLite;

import org.json.JSONException;
import org.json.JSONObject;

/*
message = {
	type: TYPE,
	cate: CATE,
	cateid: CATE-ID,
	sender: SENDER,
	content: CONTENT
};
*/
public class Message {
	public static final String SQL_DB_NAME = "messages.db";
	public static final int SQL_DB_VERSION = 2;
	public static final String SQL_DB_TABLE_MESSAGES = "messages";
	public static final String SQL_DB_SETUP = "CREATE TABLE IF NOT EXISTS " +
				SQL_DB_TABLE_MESSAGES + " ("+
				"id INTEGER primary key autoincrement, "+
				"msgid VARCHAR(64), "+
				"type VARCHAR(32), "+
				"status VARCHAR(32), "+
				"cate VARCHAR(128), "+
				"cateid VARCHAR(128), "+
				"sender VARCHAR(128), "+
				"owner VARCHAR(128), "+
				"content TEXT, "+
				"received INTEGER, "+
				"sent INTEGER"+
				");" +
				"CREATE INDEX IF NOT EXISTS idx_msgid ON " + SQL_DB_TABLE_MESSAGES + "(msgid);" +
				"CREATE INDEX IF NOT EXISTS idx_owner ON " + SQL_DB_TABLE_MESSAGES + "(owner);" +
				"CREATE INDEX IF NOT EXISTS idx_type ON " + SQL_DB_TABLE_MESSAGES + "(type);" +
				"CREATE INDEX IF NOT EXISTS idx_sent ON " + SQL_DB_TABLE_MESSAGES + "(sent);";
	/* DB version 2 upgrade setup
	*   > UNREAD -the messages has not been read
	*   > Empty value -the messages has been read
	*/
	public static final String SQL_DB_UPGRADE = "ALTER TABLE " + SQL_DB_TABLE_MESSAGES + " ADD status " + "VARCHAR(32);"+
					"CREATE INDEX IF NOT EXISTS idx_status ON " + SQL_DB_TABLE_MESSAGES + "(status);";
	/**
	 * save writes UNREAD for other senders' messages and the empty READ value for the user's own;
	 * TEMP goes into the body JSON built by saveTemp, not into the status column.
	 */
	public static final String STATUS_UNREAD = "UNREAD";
	public static final String STATUS_READ = "";
	public static final String STATUS_TEMP = "TEMP";
	public static final String STATUS_DISCARD = "DISCARD";

	private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
	private SQLiteDatabase database;
	private static Message instance = null;
	private static MagicSQLite magicSQLite;
	private Context context;

	/**
	 * Does not create magicSQLite; prepareDB needs getInstance to have run.
	 */
	public Message(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so only one instance and one MagicSQLite are created; the first caller's
	 * Context is kept.
	 */
	public static synchronized Message getInstance(Context context) {
		if(instance == null) {
			Log.d("EVMELIN_EDU_TJ25MS", "[Message:getInstance]To create Message...");
			instance = new Message(context);
			magicSQLite = new MagicSQLite(context, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_UPGRADE);
		}
		return instance;
	}

	/**
	 * Opens the handle lazily and reopens it after a close.
	 */
	private void prepareDB() {
		if(database == null || !database.isOpen())
			database = magicSQLite.toSet();
	}

	/**
	 * True when any row has this msgid, whatever its owner.
	 */
	public boolean isExist(String msgId) {
		java.util.ArrayList<String> result = queryContent("SELECT content FROM " + SQL_DB_TABLE_MESSAGES + " WHERE msgid=?", new String[]{ msgId });
		return result.size() > 0;
	}
	/**
	 * Matches the owner upper-cased, as stored. The update event fires even when the delete fails.
	 */
	public boolean cleanGroupMsg(String user, String groupId) {
		boolean result = false;
		prepareDB();
		synchronized(this) {
			String sql = "DELETE FROM " + SQL_DB_TABLE_MESSAGES +
				" WHERE owner='" + user + "' AND cateid='" + groupId + "';";
			System.out.println("sql="+sql);
			try {
				// Both values are bound as arguments; String.valueOf turns a null into the text
				// "null" instead of throwing.
				database.delete(SQL_DB_TABLE_MESSAGES,
				 "owner=? AND cateid=?", new String[]{ String.valueOf(user).toUpperCase(), String.valueOf(groupId) });
				result = true;
			} catch(Exception ex) {
				Log.w(LOG_TAG, "[Message:cleanGroupMsg]Got exception when cleaning group messages " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		Helper.emitAppEvent(context, "updateInfo", "msg", "");
		return result;
	}

	/**
	 * One row per type and cateid pair: SQLite takes the bare columns from the row of MAX(sent),
	 * so each is the latest one.
	 */
	public java.util.ArrayList<java.util.HashMap<String, String>> queryLastContentByUser(String user) {
		return query("SELECT *, MAX(sent) FROM " + SQL_DB_TABLE_MESSAGES +
				" WHERE owner=?" +
				" GROUP BY type, cateid ORDER BY sent DESC", new String[]{ user.toUpperCase() });
	}

	/**
	 * Counts only UNREAD rows per type and cateid pair; count(*) comes after all table columns, so
	 * query finds it at an index above 0 and adds it as "count".
	 */
	public java.util.ArrayList<java.util.HashMap<String, String>> queryUnreadCountByUser(String user) {
		return query("SELECT *, count(*) as count FROM " + SQL_DB_TABLE_MESSAGES +
                                " WHERE status='"+STATUS_UNREAD+"'" +
                                " AND owner=?" +
                                " GROUP BY type, cateid ORDER BY sent DESC", new String[]{ user.toUpperCase() });
        }

	/**
	 * An empty or "*" type marks every conversation read; cateId narrows the update only when a
	 * type is given. For example, type "group" with cateId "*" clears all group conversations. The
	 * event fires whether or not the update ran.
	 */
	public void readUnreadByUser(String user, String type, String cateId) {
		prepareDB();
		synchronized(this) {
			java.util.ArrayList<String> args = new java.util.ArrayList<String>();
			String sql = "UPDATE " + SQL_DB_TABLE_MESSAGES +
					" SET status='' WHERE owner=?" +
					" AND status='" + STATUS_UNREAD + "' ";
			args.add(user.toUpperCase());
			if(!TextUtils.isEmpty(type) && !type.equals("*")) {
				sql += " AND type=?";
				args.add(type);
				if(!TextUtils.isEmpty(cateId) && !cateId.equals("*")) {
					sql += " AND cateid=? ";
					args.add(cateId);
				}
			}
			Log.w(LOG_TAG, "[Message:readUnreadByUser] " + sql);
			// rawQuery only compiles the statement; the update runs when the cursor is stepped by
			// moveToFirst.
			Cursor cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
			if(cursor != null) {
				cursor.moveToFirst(); // An UPDATE returns no rows
				cursor.close();
			} else {
				Log.w(LOG_TAG, "[Message:readUnreadByUser] query failed");
			}
		}
		Helper.emitAppEvent(context, "updateInfo", "read", type, cateId);
	}
	/**
	 * Pages newest first: from is the offset and count the page size, so from 20 and count 10
	 * return the 21st to 30th latest messages.
	 */
	public java.util.ArrayList<String> queryContentByUserType(String user, String type, String cateId, int from, int count) {
		return queryContent("SELECT * FROM " + SQL_DB_TABLE_MESSAGES +
				" WHERE owner=? AND type=? AND cateid=?"	+
				" ORDER BY sent DESC " +
				"limit "+from+"," + count, new String[]{ user.toUpperCase(), type, cateId });
	}

	public java.util.ArrayList<java.util.HashMap<String, String>> query(String sql) {
		return query(sql, null);
	}

	/**
	 * Maps each row to eight fields plus "count" when present. An exception on any row ends the
	 * loop, so the rows read up to then are returned.
	 */
	private java.util.ArrayList<java.util.HashMap<String, String>> query(String sql, String[] selectionArgs) {
		java.util.ArrayList<java.util.HashMap<String, String>> result = new java.util.ArrayList<java.util.HashMap<String, String>>();
		prepareDB();
		synchronized(this) {
			if(TextUtils.isEmpty(sql)) {
				sql = "SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " ORDER BY id DESC";
				selectionArgs = null;
			}
			Cursor cursor = database.rawQuery(sql, selectionArgs);
			if(cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					try {
						java.util.HashMap<String, String> item = new java.util.HashMap<String, String>();
						item.put("type", cursor.getString(cursor.getColumnIndex("type")));
						item.put("cate", cursor.getString(cursor.getColumnIndex("cate")));
						item.put("cateid", cursor.getString(cursor.getColumnIndex("cateid")));
						item.put("sender", cursor.getString(cursor.getColumnIndex("sender")));
						item.put("received", cursor.getString(cursor.getColumnIndex("received")));
						item.put("sent", cursor.getString(cursor.getColumnIndex("sent")));
						item.put("content", cursor.getString(cursor.getColumnIndex("content")));
						item.put("status", cursor.getString(cursor.getColumnIndex("status")));
						int countIdx = cursor.getColumnIndex("count");
						if(countIdx > 0) {
							item.put("count", cursor.getString(countIdx));
						}
						result.add(item);
						cursor.moveToNext();
					} catch(Exception ex) {
						break;
					}
				}
			}
			if(cursor != null) cursor.close();
		}
		return result;
	}

	public java.util.ArrayList<String> queryContent(String sql) {
		return queryContent(sql, null);
	}

	/**
	 * Collects only the content column. A row that throws is logged and skipped, and moveToNext
	 * sits outside the try, so the loop still advances.
	 */
	private java.util.ArrayList<String> queryContent(String sql, String[] selectionArgs) {
		java.util.ArrayList<String> result = new java.util.ArrayList<String>();
		prepareDB();
		synchronized(this) {
			if(TextUtils.isEmpty(sql)) {
				sql = "SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " ORDER BY id DESC";
				selectionArgs = null;
			}
			Cursor cursor = database.rawQuery(sql, selectionArgs);
			if(cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					try {
						result.add(cursor.getString(cursor.getColumnIndex("content")));
					} catch(Exception ex) {
						Log.w(LOG_TAG, "[Message:queryContent]Found bad cloumn index:" + cursor.getColumnIndex("content"));
					}
					cursor.moveToNext();
				}
			}
			if(cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Wraps unsent text in a group-message body. Without a msgid every such message shares
	 * "FAILED-MESSAGE", so save's delete-then-insert keeps only the latest one per owner;
	 * otherwise "~" is prefixed to the msgid. It is saved with isMyself false, so the status
	 * becomes UNREAD.
	 */
	public void saveTemp(String user, String msgid, String groupid, String content) {
		java.util.HashMap<String, String> message = new java.util.HashMap<String, String>();
		java.util.HashMap<String, String> body = new java.util.HashMap<String, String>();
		body.put("type", "group");
		body.put("name", "");
		body.put("status", STATUS_TEMP);
		body.put("sender", user);
		body.put("id", groupid);
		body.put("content", content);
		String stringify = "";
		try {
			JSONObject json = new JSONObject(body);
			stringify = json.toString();
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Message:saveTemp]Got exception when saving temp message " + ex.getMessage());
		}
		message.put("body", stringify);
		message.put("msgid", TextUtils.isEmpty(msgid)? "FAILED-MESSAGE":  "~" + msgid);
		message.put("owner", user);
		save(message);
	}

	public void save(java.util.HashMap<String, String> params) {
		save(params, false);
	}

	/**
	 * Maps body keys to columns: name to cate and id to cateid, with missing keys as ""; ctd is
	 * read as a long into sent. For example, {"type":"group","id":"g7","ctd":1700} gives cateid
	 * "g7", cate "" and sent "1700". On a JSONException the map holds only what was filled before
	 * it.
	 */
	public java.util.HashMap<String, String> parse(String content) {
		java.util.HashMap<String, String> result = new java.util.HashMap<String, String>();
		java.util.HashMap<String, String> keyMap = new java.util.HashMap<String, String>();
		keyMap.put("type", "type");
		keyMap.put("name", "cate");
		keyMap.put("id", "cateid");
		keyMap.put("sender", "sender");
		try {
			JSONObject json = new JSONObject(content);
			for(String key : keyMap.keySet()) {
				if(json.has(key)) {
					result.put(keyMap.get(key), json.getString(key));
				} else {
					result.put(keyMap.get(key), "");
				}
			}
			result.put("sent", json.has("ctd") ? ""+json.getLong("ctd") : "");
		} catch(JSONException ex) {
			Log.w(LOG_TAG, "[Message:parse]Got exception when parsing message " + ex.getMessage());
		}
		return result;
	}
	public void save(java.util.HashMap<String, String> params, boolean isMyself) {
		String content = params.get("body");
		Long currentTime = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("status", isMyself?"":STATUS_UNREAD);    // "" just mark as read
		java.util.HashMap<String, String> jsonMsg = parse(content);
		for(String k : jsonMsg.keySet())
			cv.put(k, jsonMsg.get(k));
		cv.put("content", content);
		// owner is required, and it is upper-cased so that every per-user query matches.
		cv.put("owner", params.get("owner").toUpperCase());
		cv.put("msgid", params.get("msgid"));
		cv.put("received", currentTime);
		// parse gives the message's ctd as "sent"; without it the receive time stands in.
		if(TextUtils.isEmpty(jsonMsg.get("sent"))) {
			cv.put("sent", currentTime);
		} else {
			try {
				cv.put("sent", Long.parseLong(jsonMsg.get("sent"), 10));
			} catch(Exception e) {
				cv.put("sent", currentTime);
			}
		}
		prepareDB();
		synchronized(this) {
			try {
				// Deleting the same msgid for this owner first means a message received again
				// replaces its earlier row, under a new autoincrement id, instead of being
				// duplicated.
				database.delete(SQL_DB_TABLE_MESSAGES, "msgid=? AND owner=?",
					new String[]{ String.valueOf(cv.get("msgid")), String.valueOf(cv.get("owner")) });
				database.insert(SQL_DB_TABLE_MESSAGES, null, cv);
			} catch(Exception ex) {
				Log.w(LOG_TAG, "[Message:parse]Got exception when insert message " + ex.getMessage());
			}
		}
		// The event carries the raw body and is tagged "self" for the user's own messages.
		Helper.emitAppEvent(context, "updateInfo", "msg", content, isMyself?"self":"");
	}
	/**
	 * Closes the handle when the object is collected.
	 */
	public void finalize() {
		Log.d(LOG_TAG, "[Message:finalize] Message Instance");
		try {
			if(database != null && database.isOpen())
				database.close();
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Message:finalize]Got exception when finalizing message " + ex.getMessage());
		}
	}
}
