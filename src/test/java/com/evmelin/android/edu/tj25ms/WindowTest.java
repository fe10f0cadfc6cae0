/*
 * Robolectric tests of the windows and pickers that page script opens through the Education bridge
 * of MainActivity. Each test opens main and calls bridge methods by name. It then takes the child
 * activity that was started and returns that child's result to main. Finally it checks the events
 * reported back to the page. Covered are page windows, menus, chats with their polling interval,
 * date and time pickers, multi-picture upload to the portal, a confirm dialog, dialling and
 * payment.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WindowTest extends AppTestBase {

    /**
     * Fetches the Education object that an activity's WebView exposes to page script as ESMS3Edu,
     * so a test can drive a child window the same way as main.
     */
    private Education bridge(android.app.Activity activity) {
        return (Education) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("ESMS3Edu");
    }

    @Test
    public void windowsOpenTheirPagesAndReturnToTheOpener() throws Exception {
        Education education = openMain(22);
        education.call("openWin", "notice", "p1");
        HtmlActivity win = startChild(main, HtmlActivity.class);
        // The child window carries the same auth status that openMain gave main.
        assertEquals(22, win.getIntent().getIntExtra("AUTH_STATUS_KEY", -1));
        assertEquals(portal.url() + "page/notice.html",
                shadowOf((WebView) win.findViewById(R.id.webview)).getLastLoadedUrl());
        // Pages in a child window must not be allowed to read other files through file URLs.
        assertFalse(((WebView) win.findViewById(R.id.webview)).getSettings().getAllowFileAccessFromFileURLs());
        Education winBridge = bridge(win);
        assertEquals("p1", winBridge.call("getWinParam"));
        // closeWin finishes the window at once and reports its argument as a close event. The
        // page_return event only follows once the result reaches main.
        winBridge.call("closeWin", "done");
        assertTrue(win.isFinishing());
        assertTrue(sentEvent("invokeAction", "close", "done"));
        returnResult(main, win);
        assertTrue(sentEvent("invokeAction", "page_return", "4", ""));

        // The lower-case openwin is accepted as well as openWin, and an empty page name makes the
        // window load the homepage.
        education.call("openwin", "");
        win = startChild(main, HtmlActivity.class);
        assertEquals(portal.url() + "page/homepage.html",
                shadowOf((WebView) win.findViewById(R.id.webview)).getLastLoadedUrl());

        // The third argument of openwinwithoption and of openMenu must reach the started activity
        // unchanged, each under its own extra.
        education.call("openwinwithoption", "list", "p2", "opt");
        assertEquals("opt", startChild(main, HtmlActivity.class).getIntent().getStringExtra("BUNDLE_WEBVIEW_OPTION"));
        education.call("openMenu", "menu", "p3", "cfg");
        assertEquals("cfg", startChild(main, MenuActivity.class).getIntent().getStringExtra("BUNDLE_WEBVIEW_CONFIG"));

        // Opening a chat switches main's polling to the chatting interval. getWinDefault in the
        // chat returns the fourth argument.
        education.call("openChat", "chat", "g1", "", "hello");
        assertEquals(Education.POLLING_MAKEUP_MESSAGE_CHATING, education.getPollingInterval());
        ChatActivity chat = startChild(main, ChatActivity.class);
        assertEquals("hello", bridge(chat).call("getWinDefault"));
        // The general interval comes back only after backing out of the chat and returning its
        // result to main, so both steps are needed.
        chat.onBackPressed();
        returnResult(main, chat);
        assertEquals(Education.POLLING_MAKEUP_MESSAGE_GENERAL, education.getPollingInterval());
    }

    @Test
    public void datesAndTimesArePickedAndCancelled() throws Exception {
        Education education = openMain(22);
        education.call("pickDate", "start", "2026/12/24");
        DatePickerActivity datePicker = startChild(main, DatePickerActivity.class);
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so the December given in the argument reads as 11.
        assertEquals(11, dateDialog.getDatePicker().getMonth());
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker activity set its result after the click, before that result is
        // handed to main. Main then fills the field named start with the same date.
        idle();
        returnResult(main, datePicker);
        assertTrue(sentEvent("invokeAction", "fill_date", "start", "2026/12/24"));

        education.call("pickTime", "at");
        TimePickerActivity timePicker = startChild(main, TimePickerActivity.class);
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour and minute are sent without zero padding, so 9 and 5 become 9:5.
        timeDialog.updateTime(9, 5);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        returnResult(main, timePicker);
        assertTrue(sentEvent("invokeAction", "fill_time", "at", "9:5"));

        // Here the call has no date argument. Cancelling the dialog finishes the picker, and no
        // fill_date event for end may follow.
        education.call("pickDate", "end");
        datePicker = startChild(main, DatePickerActivity.class);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(datePicker.isFinishing());
        returnResult(main, datePicker);
        assertFalse(sentEvent("invokeAction", "fill_date", "end", "2026/12/24"));
    }

    @Test
    public void pickedPicturesAreUploadedEachWithItsReply() throws Exception {
        Education education = openMain(22);
        // Three pictures are picked below while this call passes 2, and the result must list only
        // 2 of them.
        education.call("pickImage", "chat", "t1", "2");
        ImagePickerActivity picker = startChild(main, ImagePickerActivity.class);
        // The picker starts a system chooser for a result. The test answers that request directly
        // instead of running a chooser.
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        ClipData clip = null;
        for (int i = 0; i < 3; i++) {
            File picture = new File(context.getFilesDir(), "photo" + i + ".png");
            FileOutputStream out = new FileOutputStream(picture);
            // The last byte is the file's index, so the three files differ.
            out.write(new byte[]{ (byte) 0x89, 'P', 'N', 'G', (byte) i });
            out.close();
            if (clip == null) {
                // A multi-item ClipData is the form a multi-select result takes. The first item
                // creates it and the rest are added to it.
                clip = ClipData.newRawUri("photos", Uri.fromFile(picture));
            } else {
                clip.addItem(new ClipData.Item(Uri.fromFile(picture)));
            }
        }
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(picker).receiveResult(chooser, android.app.Activity.RESULT_OK, chosen);
        assertEquals(2, shadowOf(picker).getResultIntent().getStringArrayListExtra("ACTIVITY_DATA").size());
        returnResult(main, picker);

        // Each upload must produce its own send_img broadcast whose script mentions files, as in
        // the URL that the portal returns for a stored file, and ends with the target t1. The wait
        // passes only when exactly two such broadcasts exist, one per picked picture.
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                int sent = 0;
                for (Intent intent : shadowOf(context).getBroadcastIntents()) {
                    String js = intent.getStringExtra("BUNDLE_WEBVIEW_REDIRECT");
                    if (js != null && js.startsWith("javascript:appEvent(\"invokeAction\",\"send_img\",") && js.contains("files") && js.endsWith(",\"t1\")")) sent++;
                }
                return sent == 2;
            }
        }));
    }

    @Test
    public void confirmDialAndPayment() throws Exception {
        Education education = openMain(22);
        // The fourth argument is the action name and the fifth the positive button label, and both
        // come back in the confirm event.
        education.call("confirm", "Leave?", "Leave the group", "leave", "Yes", "No");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Answering the open dialog through the bridge with TRUE takes the positive choice. Idling
        // lets the event be sent.
        education.call("confirmPerform", "TRUE");
        idle();
        assertTrue(sentEvent("invokeAction", "confirm", "leave", "Yes"));

        education.call("dialPhone", "12345");
        // Dialling starts ACTION_DIAL with a tel: URI straight from main, not a child window whose
        // result is awaited.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());

        education.call("payment", "order-1", "Lunch", "Lunch for May", "12.00");
        PaymentActivity payment = startChild(main, PaymentActivity.class);
        // Returning the payment activity without any payment step reports the order as UNPAID.
        returnResult(main, payment);
        assertTrue(sentEvent("invokeAction", "page_return", "payment", "UNPAID"));
    }
}
