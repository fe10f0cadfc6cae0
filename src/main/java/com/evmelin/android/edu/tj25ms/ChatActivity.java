/*
 * Runs a chat screen whose conversation is shown in a WebView driven by Education, with a footer
 * that switches between a text input and a hold-to-record voice button. Typed text is sent as an
 * app event, an empty send opens image picking, and a finished recording is uploaded through
 * Education. Recording state lives in static fields shared by the UI thread and a polling thread.
 * A press starts a Voice recorder and a dialog, a background loop feeds level updates and the 30
 * second cutoff to a UI-thread Handler, and release or cutoff calls stopVoiceRecording, which
 * checks the duration and uploads.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evmelin.android.edu.tj25ms.data.Voice;
import com.evmelin.android.edu.tj25ms.widget.ButtonTicker;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class ChatActivity extends Activity {
    /**
     * Recordings shorter than 3000 ms are rejected; at 30000 ms the polling thread ends the
     * recording.
     */
    private static final long SETTINGS_RECORD_DURATION_MAX = 30 * 1000;
    private static final long SETTINGS_RECORD_DURATION_MIN = 3 * 1000;
    /**
     * These three states double as the Handler message codes in showVoiceRecording, so DOING (1)
     * means "refresh the level icon" and DONE (2) means "time limit reached".
     */
    private static final int SETTINGS_RECORD_TODO = 0;
    private static final int SETTINGS_RECORD_DOING = 1;
    private static final int SETTINGS_RECORD_DONE = 2;

    /**
     * Volatile because the polling thread reads it in its loop condition while the UI thread
     * changes it; being static, it is shared by every instance of this activity.
     */
    private static volatile int recorderState = SETTINGS_RECORD_TODO;
    /**
     * Start time of the current recording, read by the polling thread for the cutoff and by
     * stopVoiceRecording for the duration check.
     */
    private static long recorderTimestamp = 0;
    private static int voiceValue = 0;
    private static int voiceTime = 0;

    private Education education;

    private WebView webView = null;
    private WebViewReceiver webViewReceiver;

    private ImageButton voiceButton;
    private ImageButton textButton;
    private Button backButton, sendVoiceButton;
    private ImageButton sendMessageButton;
    private ButtonTicker sendMessageButtonTicker;
    private LinearLayout textLayout;
    private LinearLayout voiceLayout;
    private EditText sendMessageEditText;

    private Context context;

    private Voice voiceRecorder;
    private Dialog recordingDialog;

    private MagicActivity magicActivity;
    private MagicContext magicContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        education = new Education(this);
        context = this.getApplicationContext();
        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);

        magicContext.appStorage("EDU");

        textLayout = (LinearLayout) findViewById(R.id.layout_text);
        voiceLayout = (LinearLayout) findViewById(R.id.layout_voice);
        backButton = (Button) findViewById(R.id.header_back);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back key also goes through this click, so the caller gets result code 20
                // either way.
                setResult(20);
                finish();
            }
        });
        voiceButton = (ImageButton) findViewById(R.id.footer_voice);
        voiceButton.setVisibility(View.VISIBLE);
        voiceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                recorderState = SETTINGS_RECORD_TODO;
                textLayout.setVisibility(View.INVISIBLE);
                voiceLayout.setVisibility(View.VISIBLE);
                magicActivity.releaseIMM();
            }
        });
        textButton = (ImageButton) findViewById(R.id.footer_text);
        textButton.setVisibility(View.VISIBLE);
        textButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                textLayout.setVisibility(View.VISIBLE);
                voiceLayout.setVisibility(View.INVISIBLE);
            }
        });
        sendVoiceButton = (Button) findViewById(R.id.footer_sendVoice);
        sendVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press stops any voice being played, once a recorder exists.
                if (voiceRecorder != null && event.getAction() == MotionEvent.ACTION_DOWN) {

                    education.openVoice("");

                    voiceRecorder.play(null);
                }
                boolean result;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A second ACTION_DOWN while already recording is ignored, so only one
                        // recorder and one dialog exist at a time.
                        if (recorderState != SETTINGS_RECORD_DOING) {
                            voiceRecorder = new Voice(context);
                            // The state must be DOING before showVoiceRecording starts its thread,
                            // or the thread's loop condition fails at once and no level updates or
                            // cutoff happen.
                            recorderState = SETTINGS_RECORD_DOING;
                            recorderTimestamp = System.currentTimeMillis();

                            showVoiceRecording();

                            result = voiceRecorder.record();

                            if (result == false) {
                                stopVoiceRecording();
                                recorderState = SETTINGS_RECORD_TODO;

                                magicActivity.toast(
                                        getString(R.string.msg_record_fail),
                                        true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // If the 30 second cutoff already stopped the recording, the state is DONE
                        // and releasing the button does nothing more.
                        if (recorderState == SETTINGS_RECORD_DOING) {
                            stopVoiceRecording();
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
        sendMessageButton = (ImageButton) findViewById(R.id.footer_sendMessage);
        sendMessageButtonTicker = new ButtonTicker(sendMessageButton);
        if (sendMessageButton != null) {
            sendMessageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A click acts only when the ticker allows it, which limits repeated sends
                    // from quick taps.
                    if (sendMessageButtonTicker.canClick()) {
                        String msg = sendMessageEditText.getText().toString();

                        // An empty field turns the button into an image picker; otherwise the text
                        // is cleared first, which also makes the watcher switch the icon back to
                        // the image one.
                        if (TextUtils.isEmpty(msg)) {
                            education.pickImage("chat", "", "0");
                        } else {
                            sendMessageEditText.setText("");
                            Helper.emitAppEvent(context, "invokeAction", "send_msg", msg);
                        }
                    }
                }
            });
        }
        sendMessageEditText = (EditText) findViewById(R.id.footer_chatMessage);
        if (sendMessageEditText != null) {
            if (sendMessageButton != null) {
                // The field starts empty, so the button starts with the image icon; the watcher
                // below swaps between image and send icons as text appears or disappears.
                sendMessageButton.setImageResource(R.drawable.ic_btn_image);
                sendMessageEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (sendMessageEditText.getText().toString().equals("")) {
                            sendMessageButton.setImageResource(R.drawable.ic_btn_image);
                        } else {
                            sendMessageButton.setImageResource(R.drawable.ic_btn_send);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            sendMessageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs on both gaining and losing focus, scrolling the chat to its end 300 ms
                    // later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            education.scrollToBottom();
                        }
                    }, 300);
                }
            });
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so such pages are never shown.
                handler.cancel();
            }
        });
        education.setupWebView(webView);
        webView.setLongClickable(true);

        if (webViewReceiver == null) {
            Log.d("EVMELIN_EDU_TJ25MS", "ChatActivity registered web receiver");
            // The receiver is bound to this WebView and removed again in onDestroy.
            webViewReceiver = new WebViewReceiver(webView);
            IntentFilter webViewFilter = new IntentFilter();
            webViewFilter.addAction("com.evmelin.android.edu.tj25ms_APP_RECEIVER_WEBVIEW");
            registerReceiver(webViewReceiver, webViewFilter);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        education.setupCookie(cookieManager);
        // Started only after the WebView and its cookies are set up.
        education.startUp(null);
    }

    /**
     * Called on the UI thread from the touch listener, so the Handler below is bound to the main
     * looper and its handleMessage may update the dialog's icon. The thread wakes every 200 ms and
     * posts DOING while recording; once more than 30000 ms have passed it posts DONE without
     * sleeping, possibly several times, until the state changes. Only the first DONE stops the
     * recording, because the handler checks for DOING.
     */
    private void showVoiceRecording() {
        recordingDialog = new Dialog(this, R.style.DialogStyle);
        recordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        recordingDialog.setContentView(R.layout.recording);
        final ImageButton iconSound = (ImageButton) recordingDialog.findViewById(R.id.img_recording);
        recordingDialog.show();

        final Handler recordingHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SETTINGS_RECORD_DOING:
                        updateVoiceValue(iconSound);

                        break;
                    case SETTINGS_RECORD_DONE:
                        if (recorderState == SETTINGS_RECORD_DOING) {
                            stopVoiceRecording();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        Thread recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long timestamp;

                while (recorderState == SETTINGS_RECORD_DOING) {
                    timestamp = System.currentTimeMillis();
                    if (timestamp - recorderTimestamp > SETTINGS_RECORD_DURATION_MAX) {
                        recordingHandle.sendEmptyMessage(SETTINGS_RECORD_DONE);
                    } else {
                        try {
                            Thread.sleep(200);
                            if (recorderState == SETTINGS_RECORD_DOING) {
                                recordingHandle.sendEmptyMessage(SETTINGS_RECORD_DOING);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

        });
        recordingThread.start();

    }

    private void updateVoiceValue(ImageButton iconSound) {
        double voiceValue = 0;

        // Messages can still arrive right after stopVoiceRecording, so a missing icon or recorder
        // just skips the update.
        if (iconSound == null || voiceRecorder == null) {
            return;
        }

        // For example an amplitude of 4500 falls in the 3200 to 5000 range and shows
        // record_animate_06.
        voiceValue = voiceRecorder.getAmplitude();

        // Maps amplitude to one of 14 icons; each range holds its lower bound.
        if (voiceValue < 200.0) {
            iconSound.setImageResource(R.drawable.record_animate_01);
        } else if (voiceValue >= 200.0 && voiceValue < 400.0) {
            iconSound.setImageResource(R.drawable.record_animate_02);
        } else if (voiceValue >= 400.0 && voiceValue < 800.0) {
            iconSound.setImageResource(R.drawable.record_animate_03);
        } else if (voiceValue >= 800.0 && voiceValue < 1600.0) {
            iconSound.setImageResource(R.drawable.record_animate_04);
        } else if (voiceValue >= 1600.0 && voiceValue < 3200.0) {
            iconSound.setImageResource(R.drawable.record_animate_05);
        } else if (voiceValue >= 3200.0 && voiceValue < 5000.0) {
            iconSound.setImageResource(R.drawable.record_animate_06);
        } else if (voiceValue >= 5000.0 && voiceValue < 7000.0) {
            iconSound.setImageResource(R.drawable.record_animate_07);
        } else if (voiceValue >= 7000.0 && voiceValue < 10000.0) {
            iconSound.setImageResource(R.drawable.record_animate_08);
        } else if (voiceValue >= 10000.0 && voiceValue < 14000.0) {
            iconSound.setImageResource(R.drawable.record_animate_09);
        } else if (voiceValue >= 14000.0 && voiceValue < 17000.0) {
            iconSound.setImageResource(R.drawable.record_animate_10);
        } else if (voiceValue >= 17000.0 && voiceValue < 20000.0) {
            iconSound.setImageResource(R.drawable.record_animate_11);
        } else if (voiceValue >= 20000.0 && voiceValue < 24000.0) {
            iconSound.setImageResource(R.drawable.record_animate_12);
        } else if (voiceValue >= 24000.0 && voiceValue < 28000.0) {
            iconSound.setImageResource(R.drawable.record_animate_13);
        } else if (voiceValue >= 28000.0) {
            iconSound.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**
     * Setting DONE first ends the polling thread's loop. A release after 2500 ms shows the
     * too-short message with 3 and uploads nothing; one at 31000 ms shows the too-long message
     * with 30 but still uploads the file.
     */
    private void stopVoiceRecording() {
        recorderState = SETTINGS_RECORD_DONE;
        if (voiceRecorder != null) {
            voiceRecorder.stop();

            long duration = System.currentTimeMillis() - recorderTimestamp;

            if (duration < SETTINGS_RECORD_DURATION_MIN) {
                magicActivity.toast(
                        String.format(
                                getString(R.string.msg_record_fail_too_short),
                                SETTINGS_RECORD_DURATION_MIN / 1000), true);
            } else {
                if (duration > SETTINGS_RECORD_DURATION_MAX) {
                    magicActivity.toast(
                            String.format(
                                    getString(R.string.msg_record_fail_too_long),
                                    SETTINGS_RECORD_DURATION_MAX / 1000), true);

                }

                education.upload("voice", "chat", "", voiceRecorder.getRecordTempFile());
            }
        }
        // Assumes showVoiceRecording has already created the dialog, which holds on both paths
        // that call this method.
        if (recordingDialog.isShowing())
            recordingDialog.dismiss();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (education != null) {
            // Education gets the result first, such as a picked image or a cropped photo, before
            // the default handling.
            education.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        if (webViewReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; any such exception is
            // ignored so teardown continues.
            try {
                this.unregisterReceiver(webViewReceiver);
            } catch (Exception ex) {

            }
        }
        if (education != null) {
            education.cleanUp();
        }
        // A recording still in progress when the screen is destroyed is stopped without the
        // duration check or upload, and DONE ends its polling thread.
        if (recordingDialog != null && recordingDialog.isShowing()) {
            recorderState = SETTINGS_RECORD_DONE;
            voiceRecorder.stop();
            recordingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        // The click sets result 20 and finishes before the default back handling, so the caller
        // gets the same result as from the header button.
        backButton.performClick();
        super.onBackPressed();
    }
}
