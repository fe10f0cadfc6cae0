/*
 * Receives events from one push SDK through its service base class. A bind result, an id event and
 * raw data packets are only logged here. Nothing is forwarded from these callbacks, and the helper
 * that would tag a value with engine "SN" for Push.notifyService is never called.
 */
package com.evmelin.android.edu.tj25ms.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.push.model.ActionResult;
import com.sina.push.receiver.PushMsgRecvService;
import com.sina.push.receiver.event.IEvent;
import com.sina.push.response.PushDataPacket;

/**
 * 推送消息接收服务
 */
public class SinaMsgRecvService extends PushMsgRecvService {

	private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
	
	private String messageService;
	@Override
	public void onActionResult(IEvent<?> msg) {
		// Only event type 1 is handled: its payload is cast to ActionResult and logged, and the
		// branch for result code 1 takes no action.
		switch (msg.getType()) {
		case 1:
			ActionResult result = (ActionResult) msg.getPayload();
			Log.d(LOG_TAG, "onBind:" + result);

			if (result.getResultCode() == 1) {
				/* 绑定成功回调操作 */
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPush(IEvent<?> msg) {
		/* 此处可以处理原始消息推送流程 */
		try {
			// Each payload is cast by event type; any exception, including a failed cast, is
			// caught and printed, so onPush never throws.
			int event = msg.getType();
			switch (event) {
			case 1005:
				String aid = (String) msg.getPayload();
				Log.d(LOG_TAG, "onAid: " + aid);

				break;
			case 1002:/* 原始消息数据 */
				PushDataPacket push = (PushDataPacket) msg.getPayload();
				Log.d(LOG_TAG, "onMessage: [appid=" + push.getAppID()
						+ ",msgID=" + push.getMsgID() + ",srcJson="
						+ push.getSrcJson());

				
				break;
				
			default:
				Log.d(LOG_TAG, "onPush: Got unkown type=" + event + " payload="+msg.getPayload());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void broadcast(Context context, String key, String val) {
		Bundle bundle = new Bundle();
		bundle.putString(key, val);
		bundle.putString("STRING_ENGINE", "SN");
		Push.notifyService(context.getApplicationContext(), bundle);
	}

}
