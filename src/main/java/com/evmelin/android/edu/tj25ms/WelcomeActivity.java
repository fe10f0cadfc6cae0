/*
 * Shows a splash screen with one of four random backgrounds while configuration and authentication
 * run, then opens MainActivity with the verification result and any notification extras. Online, a
 * worker thread runs appConfig.init and authen.verify, then messages curtainUpHandler, and a
 * 16-second timer sends the same message if the curtain is still down. Offline, the handler is
 * messaged at once. The handler runs on the main thread, shows warnings and calls curtainUp, whose
 * flag lets only the first successful call start MainActivity.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import com.evmelin.android.edu.tj25ms.auth.Authentication;

import java.util.Random;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class WelcomeActivity extends Activity {

	/**
	 * Milliseconds before the unstable-network fallback fires if MainActivity hasn't been
	 * scheduled yet.
	 */
	private long conTimeout = 16000;                 // wait 16 secs
	/**
	 * Set by the worker thread or the offline branch and read on the main thread; 0 makes the
	 * handler toast that the service is invalid, and the value is forwarded as AUTH_STATUS_KEY.
	 */
	private int  verifyResult = 0;
	private MagicActivity magicActivity;
	private Handler curtainUpHandler;
	private Config appConfig;
	private String msgId = "", msgType="", msgCId="";
	/**
	 * Set only when curtainUp schedules MainActivity, so the worker message and the timeout
	 * message can't both launch it.
	 */
	private boolean isCurtainUp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:onCreate]");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		final int[] backgroundImgArray  = { R.drawable.bg_welcome1, R.drawable.bg_welcome2,  R.drawable.bg_welcome3,
				R.drawable.bg_welcome4 };
		RelativeLayout representView    = (RelativeLayout)findViewById(R.id.layout_welcome);
		final  Random random            = new Random();
		Bundle xBundle					= getIntent().getExtras();		
		// The three notification extras are copied only when B_N_MID is present, each defaulting
		// to an empty string.
		if( (xBundle != null) && (xBundle.containsKey("B_N_MID")) ){
			msgId = xBundle.getString("B_N_MID","");
			msgType = xBundle.getString("B_N_TYPE","");
			msgCId = xBundle.getString("B_N_MSGID","");
		}
		appConfig = Config.getInstance(getApplicationContext());
		final int appIndex 				= random.nextInt(backgroundImgArray.length);
		final int background   = backgroundImgArray[appIndex];
		representView.setBackgroundResource(background);

		MagicContext magicContext = new MagicContext(getApplicationContext());
		magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
		magicActivity = new MagicActivity(WelcomeActivity.this);

		final long timestamp = System.currentTimeMillis();

		// Built on the main thread, so handleMessage runs there even when a worker sends the
		// message.
		curtainUpHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				if(verifyResult == 0){
					magicActivity.toast(getString(R.string.msg_service_invalid), true);
				}
				long curTimestamp = System.currentTimeMillis();
				long waitTime = (curTimestamp - timestamp);
				// Keeps the splash up about 1.6 s from onCreate, at least 100 ms: after 400 ms the
				// wait is 1200 ms, after 2000 ms it is 100 ms.
				waitTime = Math.max(1600L-waitTime, 100);
				//一小時
				long timestampSpan = appConfig.getTimestampSpan();
				Log.v("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:curtainUpHandler] timestampSpan="+timestampSpan);
				// 1000*60*60 is 3,600,000 ms; a larger span only adds a warning toast and does not
				// stop the launch.
				if(timestampSpan > (1000*60*60*1)){
					magicActivity.toast(getString(R.string.msg_error_timestamp_unmatched), true);
				}
				curtainUp(waitTime);
			}
		};

		final Authentication authen = Authentication.getInstance(getApplicationContext());

		if( (magicContext.isNetworkAvailable()) ){
			Thread worker = new Thread(){				
				public void run(){
					// verify runs only after init, and the message follows both, so curtainUp sees
					// init's outcome through isReady.
					appConfig.appendHttpHeader("APPUSRNAME", authen.getName());
					appConfig.init();
					Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:curtainUpHandler]appConfig.init");					
					verifyResult = authen.verify();
					Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:curtainUpHandler]verify result = "+verifyResult);
					curtainUpHandler.sendEmptyMessage(0);
				} // END run
			};
			worker.start();

			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					// Skipped once MainActivity is scheduled; otherwise it toasts and retries
					// curtainUp, which still fails if the config isn't ready.
					if(!isCurtainUp){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								magicActivity.toast(getString(R.string.msg_network_unstable), true);
							}
						});
						Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:isNetworkAvailable] network unstable!");
						curtainUpHandler.sendEmptyMessage(0);
					}
				}
			}, conTimeout);
		}else{
			Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:isNetworkAvailable] Offline!");
			magicActivity.toast(getString(R.string.msg_network_invalid), true);
			String token = authen.getToken();
			// No stored token gives 11; with a token verifyResult stays 0, so the handler also
			// shows the service-invalid toast.
			if(TextUtils.isEmpty(token) == true){
				verifyResult = 11;
			}

			// The message is queued, so the handler runs only after onCreate returns.
			Thread worker = new Thread(){
				public void run(){
					curtainUpHandler.sendEmptyMessage(0);
				} // END run
			};
			worker.start();
		}
	}

	/**
	 * Does nothing after the first success; when appConfig is ready it sets the flag at once and
	 * opens MainActivity after waitTime, otherwise it only toasts and leaves the flag clear for a
	 * later message.
	 */
	private void curtainUp(long waitTime){ 
		if(isCurtainUp){
			Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:curtainUp] has been done!");
			return; // quit now!
		}
		if(appConfig.isReady()){
			// true/ready to go!
			isCurtainUp = true;
			new Handler().postDelayed( new Runnable(){
				@Override
				public void run() {
					// Jump to start activity!
					Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
					Bundle xBundle = new Bundle();
					xBundle.putInt("AUTH_STATUS_KEY", verifyResult);
					if(!TextUtils.isEmpty(msgId)){
						xBundle.putString("B_N_MID", msgId);
						xBundle.putString("B_N_TYPE", msgType);
						xBundle.putString("B_N_MSGID", msgCId);					
					}
					intent.putExtras(xBundle);
					// Clears activities above an existing MainActivity in the task; finish then
					// drops the splash from the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					finish();
				}
			}, waitTime);
		}else{ // appConfig error
			// Toast error msg on UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					magicActivity.toast(getString(R.string.msg_error_init_failed), true);
				}
			});
		}
	}

	@Override
	public void onStop() {
		Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:onStop]");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:onDestroy]");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:onResume]");
		super.onResume();
	}

	@Override
	public void onPause(){
		Log.d("EVMELIN_EDU_TJ25MS", "[WelcomeActivity:onPause]");
		super.onPause();
	}
}
