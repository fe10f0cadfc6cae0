/*
 * Drives ChatActivity's footer as a user would: typing and sending a line, opening the image
 * picker, and holding the talk button to record. Results are checked through the appEvent calls
 * broadcast for the WebView. A recording is simulated by writing bytes into the Voice temp file
 * while the button is held.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evmelin.android.edu.tj25ms.data.Voice;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestBase {
    private ChatActivity chat;

    private void openChat() {
        // Opened with status 22, the value AuthTest sees after a successful logon.
        Intent intent = new Intent(context, ChatActivity.class)
                .putExtra("BUNDLE_WEBVIEW_HOMEPAGE", "chat").putExtra("AUTH_STATUS_KEY", 22);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the point (10, 10) lies inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Holds the talk button for the given time; the device's microphone leaves a recording. */
    private void record(long holdMs) throws Exception {
        chat.findViewById(R.id.footer_voice).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_voice).getVisibility());
        View talk = chat.findViewById(R.id.footer_sendVoice);
        touch(talk, MotionEvent.ACTION_DOWN);
        FileOutputStream out = new FileOutputStream(new Voice(context).getRecordTempFile());
        // A few fixed bytes, so the recording file exists and is not empty when the button is
        // released.
        out.write(new byte[]{ 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        out.close();
        // The hold time decides the outcome: 3200 ms is sent, and 500 ms is refused as too short.
        Thread.sleep(holdMs);
        touch(talk, MotionEvent.ACTION_UP);
    }

    private boolean sentVoice(long timeoutMs) throws Exception {
        return waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent : shadowOf(context).getBroadcastIntents()) {
                    String js = intent.getStringExtra("BUNDLE_WEBVIEW_REDIRECT");
                    // Matches on the prefix and on "files" anywhere, since the rest of the call
                    // holds values the test does not know.
                    if (js != null && js.startsWith("javascript:appEvent(\"invokeAction\",\"send_voice\",") && js.contains("files")) return true;
                }
                return false;
            }
        }, timeoutMs);
    }

    @Test
    public void aLineAPictureAndARecordingAreSent() throws Exception {
        openChat();
        EditText box = (EditText) chat.findViewById(R.id.footer_chatMessage);
        box.setText("see you at nine");
        chat.findViewById(R.id.footer_sendMessage).performClick();
        assertTrue(sentEvent("invokeAction", "send_msg", "see you at nine"));
        // The box is cleared once a line is sent.
        assertEquals("", box.getText().toString());

        // More than a second passes before the next click; with the box now empty, that click is
        // expected to start ImagePickerActivity for a result.
        Thread.sleep(1100);
        chat.findViewById(R.id.footer_sendMessage).performClick();
        assertEquals(ImagePickerActivity.class.getName(),
                shadowOf(chat).getNextStartedActivityForResult().intent.getComponent().getClassName());

        record(3200);
        // The voice is sent in the background, so the test waits up to ten seconds for the event.
        assertTrue(sentVoice(10000));
    }

    @Test
    public void aShortRecordingIsNotSent() throws Exception {
        openChat();
        record(500);
        assertEquals(String.format(context.getString(R.string.msg_record_fail_too_short), 3), ShadowToast.getTextOfLatestToast());
        // Only a press stops voice playback, and this one came before any recorder.
        assertFalse(sentEvent("invokeAction", "stop_voice"));
        // 1.5 s without a send_voice event is taken as not sent.
        assertFalse(sentVoice(1500));
    }
}
