/*
 * Runs a sticky background service that listens for one custom broadcast action and acts on
 * whichever known extra key the bundle carries, checked in a fixed order: bind a new engine user,
 * re-check engines, re-register every engine, remove an account, switch foreground mode, clear
 * notifications, run makeup, or handle an incoming message. onCreate builds the EduPush,
 * MagicContext and Notifier objects that the receiver shares, and onStartCommand registers the
 * receiver and loads the engines once. Incoming messages are checked for duplicates against an
 * in-memory table and the message store, parsed from JSON, saved, and then sent on as a broadcast
 * to a named action and/or as a notification.
 */
package com.evmelin.android.edu.tj25ms.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tj25ms.Notifier;

import java.util.HashMap;
import java.util.Hashtable;

import net.fennono.android.utils.MagicContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	/**
	 * Runs on the thread that delivers the broadcast, so binding, registering, makeup, clearing
	 * and message retrieval are each started on a new thread.
	 */
	public class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On every broadcast, before dispatch, the foreground notification is refreshed: it
			// shows the nickname if one is set, otherwise the user name, or empty text when no
			// user is current.
			String name = push.getCurrentUser();
			Log.d(LOG_TAG, "current name:" + name + ", fore="+push.isForeService());
			if (push.isForeService()) {
				if (TextUtils.isEmpty(name)) {
					notifier.notifyFore("");
				} else {
					String nick = push.getCurrentNickname();
					notifier.notifyFore( TextUtils.isEmpty(nick) ? name : nick );
				}
			}
			
			final Bundle bundle = intent.getExtras();
			final String engine = bundle.getString("STRING_ENGINE");
			
			// Only the first key found in this else-if chain is handled, so a bundle that carries
			// several keys takes just the earliest branch.
			if (bundle.containsKey("STRING_UID")) {
				Log.d(LOG_TAG, "[PushReceiver:UID]Bind response receiver");
				// The engine tag is prefixed to the uid; for example engine "XG" and uid "abc"
				// give "XGabc".
				final String userId = engine + bundle.getString("STRING_UID");
				
				new Thread() {
					public void run() {
						push.bindEngine(engine, userId);
						push.registerPush(engine, userId);
					}
				}.start();

			} else if (bundle.containsKey("STRING_CHECK")) {
				Log.d(LOG_TAG, "[PushReceiver:CHECK]Check engines receiver");
				push.registerEngine(getApplicationContext());
			} else if (bundle.containsKey("STRING_REG")) {
				// The "" default makes a missing value act like an empty one, so nothing is
				// re-registered.
				String curr = bundle.getString("STRING_REG", "");
				Log.d(LOG_TAG, "[PushReceiver:REG]Re-register receiver for " + curr);
				
				if (!TextUtils.isEmpty(curr)) {
					HashMap<String, String> engines = push.getEngineMap();
					// Each engine gets its own thread, and eng and uid are final so the anonymous
					// thread can capture them.
					for(final String eng : engines.keySet()) {
						final String uid = engines.get(eng);
						new Thread() {
							public void run() {
								push.registerPush(eng, uid);
							}
						}.start();
					}
				}
			} else if (bundle.containsKey("STRING_DEL")) {
				String curr = bundle.getString("STRING_DEL");
				if (curr!=null) {
					Log.d(LOG_TAG, "[PushReceiver:DEL]Remove account receiver");
					push.unregisterPush(curr);
					if (push.isForeService()) {
						notifier.notifyFore(null);
					}
				}
			} else if (bundle.containsKey("STRING_FORE")) {
				// A missing value counts as "ON"; any value other than exactly "ON" turns
				// foreground mode off.
				String val = bundle.getString("STRING_FORE", "ON");
				notifier.enfore("ON".equals(val));
				Log.d(LOG_TAG, "[PushReceiver:FORE]change fore status : "+val);
			} else if (bundle.containsKey("STRING_CLEAN")) {
				new Thread() {
					public void run() {
						notifier.clear();
					}
				}.start();
			} else if (bundle.containsKey("STRING_MAKEUP")) {
				if (!TextUtils.isEmpty(name)) {
					new Thread() {
						public void run() {
							push.makeup();
						}
					}.start();
				}
			} else if (bundle.containsKey("STRING_MSG")) {
				Log.d(LOG_TAG, "[PushReceiver:MSG]Message receiver");
				
				String msgidTarget = bundle.getString("STRING_MSG");
				
				int index = 0;
				
				if (TextUtils.isEmpty(name)) {
					Log.d(LOG_TAG, "[PushReceiver:MSG]Current user not logged in, IGNORE!");
				} else if (msgidTarget.indexOf(":") == -1) {
					Log.d(LOG_TAG, "[PushReceiver:MSG]Illegal message format! "+msgidTarget);
				} else {
					String messages[] = msgidTarget.split(":", -1);
					final String msgid = messages[0];
					try {
						// The index comes from the last eight characters of the id, but never from
						// before position 4; "msg-000042" (length 10) gives substring(4) =
						// "000042", which is 42. An id shorter than 4 or a non-numeric tail
						// throws, and the index stays 0.
						final String str = msgid.substring(Math.max(4, msgid.length()-8));
						index = Integer.parseInt(str, 10);
					} catch (Exception e) {}
					
					boolean toNotify = false;
					// "*" targets every app; any other value is a package that must be installed.
					String toApp = messages[1];
					if (toApp.equals("*")) {
						toNotify = true;
					} else {
						if (magicContext.isAppInstalled(toApp)) {
							toNotify = true;
						} else {
							Log.d(LOG_TAG, "[PushReceiver:MSG]Not found toApp");
						}
					}
					
					// This first check does not record the id (toPut false). The id is recorded
					// only at the second check, once content is present, so a message whose
					// content could not be fetched can still be handled by a later broadcast.
					if (isDuplicatedMessage(msgid, false)) {
						toNotify = false;
					}
					
					if (toNotify) {
						final int msgIdx = index;
						Thread thread = new Thread() {
							public void run() {
								// An inline payload is used first; only when it is missing or
								// empty is the content fetched from the engine by message id.
								String content = bundle.containsKey("STRING_PAYLOAD") ? bundle.getString("STRING_PAYLOAD") : null;
								if (TextUtils.isEmpty(content)) {
									content = push.retrievePush(engine, msgid);
								}
								if (TextUtils.isEmpty(content)) {
									Log.d(LOG_TAG, "[PushReceiver:MSG]content is empty");
									return;
								}
								
								try {
									JSONObject json = new JSONObject(content);
									// The map is filled first so that the loop copies only these
									// keys from the JSON. Absent or null fields stay "", and owner
									// or msgid are overwritten if the JSON has them.
									HashMap<String, String> map = new HashMap<String, String>();
									
									map.put("owner", name); // same as push user
									map.put("msgid", msgid); // unique message id
									
									map.put("target", "");
									map.put("title", "");
									map.put("body", "");
									map.put("receiver", "");
									map.put("launcher", "");
									map.put("sender", "");
									for(String n : map.keySet()) {
										if (!json.isNull(n)) {
											map.put(n, json.getString(n));
										}
									}
									// A message without both body and title is neither saved nor
									// recorded nor delivered.
									if (json.has("body") && json.has("title")) {										
										// This check also records the id under the lock, so if two
										// threads carry the same id, only one of them saves and
										// delivers it.
										if (!isDuplicatedMessage(msgid, true)) {
											push.saveMessage(map);
										} else {
											return;
										}
										
										String sender = map.get("sender");
										// A message sent by the current user is still saved, but
										// clearing its target stops it from being delivered.
										if (!TextUtils.isEmpty(sender) && push.isMyself(sender)) {
											Log.d(LOG_TAG,"sender is myself");
											map.put("target", "");
										}
										if (map.get("target").equals("")) {
											Log.d(LOG_TAG,"[PushReceiver:MSG]not found target, dummy message");
										} else {
											// Both paths can fire: a receiver action gets a
											// broadcast, and a launcher written as "pkg:entry"
											// (exactly two parts) gets a notification for that
											// package and entry.
											if (!map.get("receiver").equals("")) {
												broadcast(map.get("receiver"), msgIdx, msgid, map.get("body"), map.get("target"), map.get("launcher"));
											}
											if (!map.get("launcher").equals("")) {
												String parts[] = map.get("launcher").split(":");
												if (parts.length==2) {
													broadcast(null, msgIdx, msgid, map.get("body"), parts[0], parts[1]);
												}
											}
										}
									}
								} catch (JSONException e) {
									Log.d(LOG_TAG, "[PushReceiver:MSG]parse message to json failed");
									e.printStackTrace();
								}
							}
						};
						thread.start();
					} else {
						Log.d(LOG_TAG, "[PushReceiver:MSG]the message is passed by");
					}
				}
			}

		}
	};

	private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
	private EduPush push;
	private Notifier notifier;
	private PushReceiver pushReceiver;
	private MagicContext magicContext;
	/**
	 * Stops onStartCommand from loading the engines more than once per service instance; a CHECK
	 * broadcast can still load them again.
	 */
	private boolean isEngineLoaded = false;
	
	/**
	 * When the table reaches this size it is cleared completely, with no single-entry eviction;
	 * older ids are then caught only by the store lookup.
	 */
	private final static int RULE_MAX_TABLE_SIZE = 256;
	/**
	 * Static, so every service instance shares this lock; it makes the table check, the store
	 * check and the insert act as one step.
	 */
	private final static Object saveMsgLock = new Object();
	private Hashtable<String, String> pushUIDTable = new Hashtable<String, String>();

	/**
	 * Returns true if the id is in the memory table or already in the store. Only when the id is
	 * new and toPut is set is it added to the table.
	 */
	private boolean isDuplicatedMessage(String msgid, boolean toPut) {
		boolean result = false;
		synchronized (saveMsgLock) {
			if (pushUIDTable.containsKey(msgid)) {
				result = true;
				Log.v(LOG_TAG, "Duplicated message id in mem!");
			} else if (push.existMessage(msgid)) {
				result = true;
				Log.v(LOG_TAG, "Duplicated message id in db!");
			} else {
				if (toPut) {
					Log.v(LOG_TAG,"Unique message id:"+msgid);
					if (pushUIDTable.size()>= RULE_MAX_TABLE_SIZE) {
						pushUIDTable.clear();
					}
					pushUIDTable.put(msgid, "");
				}
			}
		}
		return result;
	}
	
	/**
	 * A null recvStr posts a local notification, with its two alarm flags off when the service or
	 * the message counts as dummy. Otherwise an intent with action recvStr is broadcast, carrying
	 * the body, package, launcher and message id.
	 */
	private void broadcast(String recvStr, int index, String msgid, String msgStr, String target, String launcher) {
		if (recvStr==null) {
			boolean toAlarm = !push.isDummyService();
			if (toAlarm) {
				toAlarm = !push.isDummyMessage(msgStr);
			}
			notifier.notifyMessage(index, msgid, msgStr, target, launcher, toAlarm, toAlarm, true);
		} else {
			Intent intent = new Intent(recvStr);
			Bundle bundle = new Bundle();
			bundle.putString("STRING_MSG", msgStr);
			bundle.putString("STRING_PKG", target);
			bundle.putString("STRING_ENT", launcher);
			bundle.putString("STRING_MID", msgid);
			intent.putExtras(bundle);
			Log.d(LOG_TAG, "To broadcast "+recvStr);
			
			getApplicationContext().sendBroadcast(intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The receiver is created and registered only on the first start. High priority ensures it
		// comes early among ordered receivers, and only senders that hold Push.APP_PUSH_PERMISSION
		// can reach it.
		if (null == pushReceiver) {
			pushReceiver = new PushReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction("COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJ25MS");
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			Log.d(LOG_TAG, "Push Receiver is registered");
			registerReceiver(pushReceiver, filter, Push.APP_PUSH_PERMISSION, null);
		}
		
		if (push.isForeService()) {
			notifier.notifyFore("");
		}
		
		if (!isEngineLoaded) {
			push.registerEngine(getApplicationContext());
			isEngineLoaded = true;
		}
		
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		// These objects must exist before any start command or broadcast, because the receiver and
		// onStartCommand use them without null checks.
		Context context = getApplicationContext();
		push = new EduPush(context);
		magicContext = new MagicContext(context);
		magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
		notifier = new Notifier(context, this);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		notifier.clearUp();
		push.finalize();
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

}
