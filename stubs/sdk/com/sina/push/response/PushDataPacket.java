// Stand-in for the Sina push SDK's PushDataPacket: a pushed message's app id,
// message id and source JSON.
package com.sina.push.response;

public class PushDataPacket {
    private final String appId;
    private final String msgId;
    private final String srcJson;

    public PushDataPacket(String appId, String msgId, String srcJson) {
        this.appId = appId;
        this.msgId = msgId;
        this.srcJson = srcJson;
    }

    public String getAppID() {
        return appId;
    }

    public String getMsgID() {
        return msgId;
    }

    public String getSrcJson() {
        return srcJson;
    }
}
