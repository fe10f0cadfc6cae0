/*
 * Receives callbacks from a second push SDK as a broadcast receiver and forwards two kinds of
 * result, each tagged with engine "XG", to Push.notifyService. A successful registration sends the
 * device token under STRING_UID, and a text message sends its content under STRING_MSG. These are
 * the keys that PushService's receiver dispatches on, where the token is prefixed with the engine
 * tag and the content is parsed as "msgid:app". The other feedback callbacks do nothing.
 */
package com.evmelin.android.edu.tj25ms.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承XGPushBaseReceiver的广播接收器用于接收信鸽推送消息和各种反馈消息
 * 
 */
public class XingeMsgRecvService extends XGPushBaseReceiver {

	private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
	
	private String messageService;
	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
		// A null context or result is dropped without logging; any nonzero error code is only
		// logged as a failure.
		if (context == null || message == null) {
			return;
		}
		if (errorCode == 0) {
			String token = message.getToken();
			Log.d(LOG_TAG, "onBind(XG PUSH): Success "+token);
			this.broadcast(context, "STRING_UID", token);
		} else {
			Log.d(LOG_TAG, "onBind(XG PUSH): Fail");
		}
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}
	
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}
	
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// 获取自定义key-value
		Log.d(LOG_TAG, "onTextMessage: "+message.toString());
		// The custom content is parsed only to log its "key" field; a parse error is printed and
		// does not stop the content from being forwarded below.
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				// key为前台配置的key
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LOG_TAG, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		this.broadcast(context, "STRING_MSG", message.getContent());
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
	}
	
	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
	}
	
	/**
	 * Each call sends exactly one key plus the engine tag, so the receiving side picks its branch
	 * from that single key.
	 */
	private void broadcast(Context context, String key, String val) {
		Bundle bundle = new Bundle();
		bundle.putString(key, val);
		bundle.putString("STRING_ENGINE", "XG");
		Push.notifyService(context.getApplicationContext(), bundle);
	}
	
}
