/*
 * Specializes Push for the logged-in user. Identity and token come from the Authentication
 * singleton, message lookups and saves go to the Message singleton, and group status from Group
 * decides which incoming messages count as dummy. Overriding getUsername and getToken is what lets
 * the inherited makeup and registerPush send requests, because the base versions return empty
 * strings.
 */
package com.evmelin.android.edu.tj25ms.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tj25ms.auth.Authentication;
import com.evmelin.android.edu.tj25ms.data.Group;
import com.evmelin.android.edu.tj25ms.data.Message;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;

public class EduPush extends Push implements IMessage {

    public static final String APP_LOG_TAG = "EVMELIN_EDU_TJ25MS";
    public static final String APP_PREFERENCES = "EDU";

    private Context context;
    private Message dataMessager;
    private Group dataGroup;
    private Authentication auth;

    private MagicContext magicContext;
    private MagicSQLite magicSQLite;

    public EduPush(Context context) {
        super(context);
        this.context = context;

        magicContext = new MagicContext(context.getApplicationContext());
        magicContext.appStorage(Push.APP_PREFERENCES, Context.MODE_MULTI_PROCESS);

        auth = Authentication.getInstance(context);
        dataMessager = Message.getInstance(context);
        dataGroup = Group.getInstance(context);
    }

    @Override
    public boolean existMessage(String messageGUID) {

        return dataMessager.isExist(messageGUID);
    }

    @Override
    public void saveMessage(HashMap<String, String> message) {
        // A message without a sender is saved with an empty sender, which isMyself compares
        // against the device id.
        String sender = message.containsKey("sender") ? message.get("sender") : "";
        dataMessager.save(message, isMyself(sender));
    }

    @Override
    public void cleanMessage(String username) {
        // TODO: Clean all previous messages!
    }

    /**
     * Flags a message as dummy when the current user's status for the message's cateid contains Q.
     * For example, status "AQ" becomes "|AQ|" and yields true, while an empty or null status
     * yields false.
     */
    @Override
    public boolean isDummyMessage(String body) {
        boolean isDummy = false;

        HashMap<String, String> hintMap = dataMessager.parse(body);
        String catid = hintMap.get("cateid");

        String status = dataGroup.getStatus(auth.getName(), catid);
        if (!TextUtils.isEmpty(status)) {
            status = "|"+status+"|";
            if (status.indexOf("Q") != -1) {
                isDummy = true;
            }
        }

        Log.d(APP_LOG_TAG, "[EduPush:isDummyMessage]"+catid+", "+status+", "+isDummy);

        return isDummy;
    }

    @Override
    public String getUsername() {
        return auth.getName();
    }

    @Override
    public String getToken() {
        return auth.getToken();
    }

    @Override
    public String getCurrentNickname() {
        return auth.getNickname();
    }
}
