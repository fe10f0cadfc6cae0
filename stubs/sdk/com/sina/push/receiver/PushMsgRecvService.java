// Stand-in for the Sina push SDK's PushMsgRecvService: the callbacks the app
// implements for action results and pushed messages.
package com.sina.push.receiver;

import com.sina.push.receiver.event.IEvent;

public abstract class PushMsgRecvService {
    public abstract void onActionResult(IEvent<?> msg);

    public abstract void onPush(IEvent<?> msg);
}
