/*
 * Keeps a per-user local SQLite copy of the user's groups, filled from the server and read back as
 * string maps. update runs retrieve on a background thread, checks the reply with
 * Helper.parseBizJSON and passes the data array to save(user, JSONArray); that method blanks the
 * user's owner marks with clean, upserts each group through toHashMap and save(user, String), and
 * then emits the update events. Every read goes through the private query, and every lookup
 * upper-cases the user to match the stored owner. The static magicSQLite that prepareDB opens from
 * is created only in getInstance.
 */
package com.evmelin.android.edu.tj25ms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tj25ms.Config;
import com.evmelin.android.edu.tj25ms.Helper;
import com.evmelin.android.edu.tj25ms.auth.Authentication;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {
	public static final String SQL_DB_NAME = "groups.db";
	public static final int SQL_DB_VERSION = 1;
	public static final String SQL_DB_TABLE_GROUP = "groups";
	/**
	 * The primary key is the id that save builds from uid and owner, so the same server group can
	 * have one row per user; owner is indexed for the per-user lookups.
	 */
	public static final String SQL_DB_SETUP = "CREATE TABLE IF NOT EXISTS " +
				SQL_DB_TABLE_GROUP + " ("+
				"id VARCHAR(256) primary key, "+
				"uid VARCHAR(64), "+
				"name VARCHAR(128), "+
				"status VARCHAR(16), "+
				"creator VARCHAR(128), "+
				"created VARCHAR(32), "+
				"owner VARCHAR(128), "+
				"members TEXT"+
				");" +
				"CREATE INDEX IF NOT EXISTS idx_owner ON " + SQL_DB_TABLE_GROUP + "(owner);";
	/**
	 * This upgrade statement is handed to MagicSQLite and drops the whole table, so cached groups
	 * come back only when a later update saves them again.
	 */
	public static final String SQL_DB_UPGRADE = "DROP TABLE IF EXISTS " + SQL_DB_TABLE_GROUP;

	private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
	private SQLiteDatabase database;
	/**
	 * instance and magicSQLite are assigned together, in getInstance only.
	 */
	private static Group instance = null;
	private static MagicSQLite magicSQLite;
	private Context context;
	private MagicContext magicContext;

	/**
	 * Direct construction does not create magicSQLite, so prepareDB depends on getInstance having
	 * run at least once.
	 */
	public Group(Context context) {
		this.context = context;
		magicContext = new MagicContext(context);
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; the Context from the
	 * first call is the one kept.
	 */
	public static synchronized Group getInstance(Context context) {
		if(instance == null) {
			instance = new Group(context);
			magicSQLite = new MagicSQLite(context, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_UPGRADE);
		}
		return instance;
	}

	/**
	 * Opens the handle lazily and reopens it after a close, so each database method calls this
	 * first.
	 */
	private void prepareDB() {
		if(database == null || !database.isOpen())
			database = magicSQLite.toSet();
	}

	/**
	 * A blocking HTTP POST on the caller's thread, which is why update wraps it in a new thread;
	 * it returns the raw body for update to parse.
	 */
	public String retrieve(final Authentication auth, final Config config) {
		String url = config.getMainSiteCache() + "rpc/data/group/all/";
		java.util.HashMap<String, String> params = auth.getHttpParam();
		String content = MagicUtils.httpPost(url, params, config.makeHttpHeader());
		return content;
	}

	/**
	 * Returns at once; an empty reply or an errcode other than "0" leaves the stored groups as
	 * they were.
	 */
	public void update(final Authentication auth, final Config config) {
		java.lang.Thread thread = new java.lang.Thread() {
			@Override
			public void run() {
				String content = retrieve(auth, config);
				if(!TextUtils.isEmpty(content)) {
					java.util.HashMap<String, String> json = Helper.parseBizJSON(content);
					if(json.get("errcode").equals("0") && json.containsKey("data")) {
						try {
							JSONArray jsonArr = new JSONArray(json.get("data"));
							// The array is stored under auth.getName(), which is later upper-cased
							// as the owner.
							save(auth.getName(), jsonArr);
						} catch(JSONException ex) {
							Log.w(LOG_TAG, "[Group:update]Got exception when updating groups " + ex.getMessage());
						}
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns null when nothing matches; id here is the server uid, not the composite primary key.
	 */
	public java.util.HashMap<String, String> get(String user, String id) {
		java.util.HashMap<String, String> result = null;
		java.util.ArrayList<java.util.HashMap<String, String>> items = query("SELECT * FROM " + SQL_DB_TABLE_GROUP +
			" WHERE owner=? AND uid=?", new String[]{ user.toUpperCase(), id });
		if(items.size() > 0) {
			result = items.get(0);
		}
		return result;
	}

	/**
	 * Returns an empty list when the user has no groups.
	 */
	public java.util.ArrayList<java.util.HashMap<String, String>> get(String user) {
		return query("SELECT * FROM " + SQL_DB_TABLE_GROUP + " WHERE owner=? ORDER BY name ASC", new String[]{ user.toUpperCase() });
	}

	/**
	 * Turns each row map into a JSON object; a row that fails conversion is skipped silently, so
	 * no groups give "[]".
	 */
	public String getJSON(String user) {
		JSONArray json = new JSONArray();
		java.util.ArrayList<java.util.HashMap<String, String>> groups = get(user);
		JSONObject item;
		for(int i = 0; i < groups.size(); i ++) {
			try {
				item = new JSONObject(groups.get(i));
				json.put(item);
			} catch(Exception ex) {
			}
		}
		return json.toString();
	}

	public java.util.ArrayList<java.util.HashMap<String, String>> query(String sql) {
		return query(sql, null);
	}

	/**
	 * An empty query falls back to all rows, newest id first, and drops any arguments.
	 */
	private java.util.ArrayList<java.util.HashMap<String, String>> query(String sql, String[] selectionArgs) {
		java.util.ArrayList<java.util.HashMap<String, String>> result = new java.util.ArrayList<java.util.HashMap<String, String>>();
		prepareDB();
		if(TextUtils.isEmpty(sql)) {
			sql = "SELECT * FROM " + SQL_DB_TABLE_GROUP + " ORDER BY id DESC";
			selectionArgs = null;
		}
		Cursor cursor = database.rawQuery(sql, selectionArgs);
		if(cursor != null && cursor.moveToFirst()) {
			while(!cursor.isAfterLast()) {
				java.util.HashMap<String, String> item = new java.util.HashMap<String, String>();
				// Callers see the uid column under "id", so toMessage and get(user, id) work with
				// server ids.
				item.put("id", cursor.getString(cursor.getColumnIndex("uid")));
				item.put("name", cursor.getString(cursor.getColumnIndex("name")));
				item.put("owner", cursor.getString(cursor.getColumnIndex("owner")).toUpperCase());
				item.put("creator", cursor.getString(cursor.getColumnIndex("creator")));
				item.put("status", cursor.getString(cursor.getColumnIndex("status")));
				item.put("created", cursor.getString(cursor.getColumnIndex("created")));
				item.put("members", cursor.getString(cursor.getColumnIndex("members")));
				result.add(item);
				cursor.moveToNext();
			}
		}
		if(cursor != null) cursor.close();
		return result;
	}

	/**
	 * Marks the user's rows as unowned by blanking owner rather than deleting; rows hidden this
	 * way stay until overwritten by save.
	 */
	public void clean(String user) {
		prepareDB();
		try {
			ContentValues cv = new ContentValues();
			cv.put("owner", "");
			// Only the owner mark is blanked; the rows stay in the table but stop matching any
			// per-user query.
			database.updateWithOnConflict(SQL_DB_TABLE_GROUP, cv, "owner = ?", new String[]{ user.toUpperCase() }, database.CONFLICT_IGNORE);
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Group:setStatus]Got exception when cleaning group " + ex.getMessage());
		}
	}
	/**
	 * Changes only the row with this owner and uid, then emits the update events even when no row
	 * matched.
	 */
	public void setStatus(String user, String uid, String status) {
		prepareDB();
		try {
			ContentValues cv = new ContentValues();
			cv.put("status", status);
			database.updateWithOnConflict(SQL_DB_TABLE_GROUP, cv, "owner = ? and uid = ?", new String[]{ user.toUpperCase(), uid }, database.CONFLICT_IGNORE);
			emitUpdateInfo();
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Group:setStatus]Got exception when configing group " + ex.getMessage());
		}
	}
	/**
	 * Returns "" when no row matches.
	 */
	public String getStatus(String user, String uid) {
		String status = "";
		java.util.ArrayList<java.util.HashMap<String, String>> groups = query(
			"SELECT * FROM " + SQL_DB_TABLE_GROUP + " WHERE owner=? and uid=?",
			new String[]{ user.toUpperCase(), uid }
		);
		if(groups.size() > 0) {
			status = groups.get(0).get("status");
		}
		return status;
	}
	/**
	 * Parses one group object and upserts it; the id becomes uid plus "-" plus the user upper-cased,
	 * as the owner is, e.g. uid "g7" and user "ann" give "g7-ANN".
	 */
	public void save(String user, String json) {
		prepareDB();
		java.util.HashMap<String, String> map = toHashMap(json);
		try {
			ContentValues cv = new ContentValues();
			// toHashMap yields exactly the column names uid, created, creator, members and name,
			// so each key maps to a real column.
			for(String key : map.keySet())
				cv.put(key, map.get(key));
			cv.put("owner", user.toUpperCase());
			// Built from the same upper-cased user as owner, so saving the same group for the same
			// user always reaches the same row.
			cv.put("id", cv.getAsString("uid") + "-" + user.toUpperCase());
			// When the id already exists, CONFLICT_IGNORE turns this insert into a no-op instead
			// of an error.
			database.insertWithOnConflict(SQL_DB_TABLE_GROUP, null, cv, database.CONFLICT_IGNORE);
			database.updateWithOnConflict(SQL_DB_TABLE_GROUP, cv, null, null, database.CONFLICT_IGNORE);
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Group:save]Got exception when saving group " + ex.getMessage());
		}
	}
	/**
	 * Builds a "group" message in the shape Message.parse reads: name becomes cate, id becomes
	 * cateid, and ctd 0 gives sent "0". Returns null if the JSON cannot be built.
	 */
	public String toMessage(java.util.HashMap<String, String> group) {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put("type", "group");
			json.put("name", group.get("name"));
			json.put("id", group.get("id"));
			json.put("sender", "");
			json.put("content", "");
			json.put("ctd", 0);
			result = json.toString();
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Group:toMessage]Got exception when converting message " + ex.getMessage());
		}
		return result;
	}
	/**
	 * Renames server keys to column names (_id to uid, ctd to created, groupname to name); a
	 * missing key becomes "" and unparseable input yields an empty map.
	 */
	public java.util.HashMap<String, String> toHashMap(String group) {
		java.util.HashMap<String, String> result = new java.util.HashMap<String, String>();
		java.util.HashMap<String, String> stringMap = new java.util.HashMap<String, String>();
		stringMap.put("_id", "uid");
		stringMap.put("ctd", "created");
		stringMap.put("creator", "creator");
		stringMap.put("members", "members");
		stringMap.put("groupname", "name");
		try {
			JSONObject json = new JSONObject(group);
			for(String key : stringMap.keySet()) {
				if(json.has(key)) {
					result.put(stringMap.get(key), json.getString(key));
				} else {
					result.put(stringMap.get(key), "");
				}
			}
		} catch(JSONException ex) {
		}
		return result;
	}
	public void save(String user, JSONArray json) {
		try {
			// Clearing first means groups the server no longer lists stop showing for this user;
			// any exception ends the loop early, with the groups saved so far kept.
			clean(user);
			for(int i = 0; i < json.length(); i ++) {
				save(user, json.getString(i));
			}
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Group:save]Got exception when saving groups " + ex.getMessage());
		}
		// Runs even after a failure, so listeners refresh anyway.
		emitUpdateInfo();
	}
	public void emitUpdateInfo() {
		// Two events: one for the group list, and one "msg" event with an empty payload.
		Helper.emitAppEvent(context, "updateInfo", "group");
		Helper.emitAppEvent(context, "updateInfo", "msg", "");
	}
	/**
	 * Closes the handle when the object is collected.
	 */
	public void finalize() {
		try {
			if(database != null && database.isOpen())
				database.close();
		} catch(Exception ex) {
			Log.w(LOG_TAG, "[Group:finalize]Got exception when finalizing groups " + ex.getMessage());
		}
	}
}
