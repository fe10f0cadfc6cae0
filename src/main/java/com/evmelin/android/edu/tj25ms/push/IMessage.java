/*
 * Contract for checking, saving and clearing push messages by GUID or user.
 */
package com.evmelin.android.edu.tj25ms.push;

import java.util.HashMap;

public interface IMessage {
    boolean existMessage(String messageGUID);
    void    saveMessage(HashMap<String, String> message);
    void    cleanMessage(String username);
}
