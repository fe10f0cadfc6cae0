/*
 * Plays one video whose location, title, time limit and download flag arrive as intent extras,
 * either from a stored copy or from its URL. onCreate derives a cache id from title and URL, wires
 * the header buttons and the operate button, and calls refresh to pick the source. A broadcast
 * receiver keyed on that id calls refresh again when a matching file-operation broadcast arrives.
 * Leaving by back, the exit button or the time limit goes through quit, which sets result code 10.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evmelin.android.edu.tj25ms.data.Video;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class VideoActivity extends Activity {

	private VideoView vVideo;
	private TextView  tvVideoName;
	private Button btnExit, btnPlay, btnOperate;
	private MagicContext magicContext;
	private MagicActivity magicActivity;
	/**
	 * videoTTL is a millisecond count as text, videoDownloadable enables the operate button only
	 * when it equals "true", and videoID is the key for the stored file and for matching
	 * broadcasts.
	 */
	private String videoURL, videoTITLE, videoTTL, videoID, videoDownloadable;
	/**
	 * A stream video is never given a path or URI by refresh, and its operate button opens an
	 * external player instead of downloading.
	 */
	private boolean isStreamVideo = false;

	private Video dataVideo;
	private VideoDownloadReceiver videoDownloadReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView, since window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);

		Bundle xBundle = getIntent().getExtras();
		boolean   initPass    = true;
		dataVideo = new Video(this);

		if(xBundle == null){ //必要的參數沒有按照規範傳入
			initPass = false;
		}else{
			videoURL = xBundle.getString("BUNDLE_VIDEOVIEW_LOCATION");
			videoTITLE = xBundle.getString("BUNDLE_VIDEOVIEW_TITLE");
			videoTTL  = xBundle.getString("BUNDLE_VIDEOVIEW_TTL");
			videoDownloadable = xBundle.getString("BUNDLE_VIDEOVIEW_DOWNLOADABLE");
			videoID = dataVideo.genToken(videoTITLE, videoURL);
			isStreamVideo = dataVideo.isStreamVideo(videoURL);
			// An empty token falls back to the fixed key CANNOT_CACHE, so the receiver and the
			// file lookups still get a non-null id.
			videoID = (TextUtils.isEmpty(videoID)) ? "CANNOT_CACHE" : videoID;
			Log.d("EVMELIN_EDU_TJ25MS", "videoID="+videoID+" videoURL="+videoURL);
		}

		magicActivity = new MagicActivity(VideoActivity.this);
		magicContext = new MagicContext(this);
		magicContext.appStorage("EDU");

		// A missing or non-numeric TTL parses to 0, which turns the time limit off; "30000" closes
		// the screen after 30 seconds.
		final int videoTtl = getInteger(videoTTL, 0);

		// Unregistered in onDestroy; it reacts only to broadcasts whose BUNDLE_DOWNLOAD_RES_ID
		// equals this videoID.
		videoDownloadReceiver = new VideoDownloadReceiver(videoID);
		IntentFilter videoDownloadFilter = new IntentFilter();
		videoDownloadFilter.addAction("com.evmelin.android.edu.tj25ms_APP_RECEIVER_FILE_OPERATED");
		registerReceiver(videoDownloadReceiver, videoDownloadFilter);

		vVideo = (VideoView)findViewById(R.id.videoview);
		tvVideoName = (TextView)findViewById(R.id.videoname);
		btnExit = (Button)findViewById(R.id.header_exit);
		if(btnExit != null){
			btnExit.setOnClickListener(btnListener);
		}

		if(vVideo != null){
			vVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					Log.d("EVMELIN_EDU_TJ25MS", "[VideoActivity] videoView.onCompletion ");
				}
			});
			// Returning false leaves the error to VideoView's own handling; this listener only
			// logs.
			vVideo.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(android.media.MediaPlayer mediaPlayer, int errorcode, int extra) {
					Log.d("EVMELIN_EDU_TJ25MS", "[VideoActivity] videoView.onError "+errorcode);
					return false;
				}
			});
			vVideo.setOnInfoListener(new MediaPlayer.OnInfoListener(){
				@Override
				public boolean onInfo(android.media.MediaPlayer mediaPlayer, int what, int extra) {
					Log.d("EVMELIN_EDU_TJ25MS", "[VideoActivity] videoView.onInfo "+what+" "+extra);
					return false;
				}
			});
			vVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					Log.d("EVMELIN_EDU_TJ25MS", "[VideoActivity] videoView.onPrepared ");
				}
			});
		}

		btnPlay = (Button)findViewById(R.id.header_playBtn);
		if(btnPlay != null){
			// Shows a stream or buffering hint, then starts whatever source refresh set.
			btnPlay.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					magicActivity.toast((isStreamVideo) ? getString(R.string.msg_video_forward) : getString(R.string.msg_video_buffering), true);
					vVideo.requestFocus();
					vVideo.start();
				}
			});
		}

		btnOperate = (Button)findViewById(R.id.operateBtn);
		if(btnOperate != null){
			if(isStreamVideo){
				btnOperate.setText(getString(R.string.btn_video_forward));
			}
			// Only an extra equal to "true" gives the button an action; otherwise a local video
			// hides it, while a stream keeps it visible with no click action.
			if(!TextUtils.isEmpty(videoDownloadable) && (videoDownloadable.equals("true")) ){
				btnOperate.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(isStreamVideo){
							Intent otherVideoPlayer = new Intent(Intent.ACTION_VIEW);
							/* 
							 * 在網址後附加時間戳參數
							 */
							String paramConcate = "__pwd";
							// An empty URL or one that already has a query string gets "&", any
							// other gets "?"; a URL without "?" becomes URL?__pwd=<current
							// millis>, so each launch gets a different address.
							if( (TextUtils.isEmpty(videoURL)) || (videoURL.indexOf("?") != -1) ){
								paramConcate = "&__pwd";
							}else{
								paramConcate = "?__pwd";
							}

							paramConcate += "="+System.currentTimeMillis();

							otherVideoPlayer.setDataAndType(Uri.parse(videoURL+paramConcate), "video/*");
							startActivity(otherVideoPlayer);
						}else{
							// Stays disabled until refresh re-enables it after a matching
							// broadcast.
							btnOperate.setEnabled(false);
							if(dataVideo.isExisted(videoID)){  //delete the video
								dataVideo.remove(videoID);
							}else{
								// download reports only whether it started, so the toast says
								// nothing about the finished transfer.
								if(dataVideo.download(videoTITLE, videoURL)){
									magicActivity.toast(getString(R.string.msg_download_doing));
								}else{
									magicActivity.toast(getString(R.string.msg_download_fail));
								}
							}
						}
					}
				});
			}else if(!isStreamVideo){
				btnOperate.setVisibility(View.GONE);
			}
		}

		if(initPass){

			if(!isStreamVideo){
				vVideo.setMediaController(new MediaController(this));
			}

			vVideo.requestFocus();
			// Sets the source and the operate button's label before playback can start.
			refresh();

			// Without a title view the title is toasted and playback starts at once; with one,
			// playback waits for the play button.
			if(tvVideoName == null){
				magicActivity.toast(videoTITLE, true);
				vVideo.start();
			}else{
				tvVideoName.setText(videoTITLE);
			}

			if(videoTtl > 0){
				// This Handler is bound to the main thread running onCreate, so quit runs there
				// after videoTtl milliseconds.
				new Handler().postDelayed( new Runnable(){
					@Override
					public void run() {
						// onDestroy nulls magicActivity, so a timer firing after the screen is
						// gone returns here.
						if(magicActivity == null)
							return;
						magicActivity.toast(getString(R.string.msg_video_timeout), true);
						quit();
						return;
					}
				}, videoTtl);				
			}

		}else{
			magicActivity.toast(getString(R.string.msg_bad_parameter), true);
		}
	}

	/**
	 * Every exit path (exit button, back key, time limit) passes through here, so the caller
	 * always receives 10.
	 */
	private void quit(){
		setResult(10);
		finish();
	}

	private View.OnClickListener btnListener = new View.OnClickListener(){
		public void onClick(View v) {
			quit();
		}
	};

	/**
	 * Re-enables the operate button and, for non-stream videos, plays the stored file at
	 * getSDCardPath()+videoID when it exists, otherwise the remote URL, labelling the button
	 * remove or download to match.
	 */
	public void refresh(){
		String videoFile = dataVideo.getSDCardPath()+videoID;
		if(btnOperate != null){
			btnOperate.setEnabled(true);
		}
		if(!isStreamVideo){
			if(dataVideo.isExisted(videoID)){			
				Log.d("EVMELIN_EDU_TJ25MS", "Video exists in SD");
				if(btnOperate != null)
					btnOperate.setText(getString(R.string.btn_video_remove));
				vVideo.setVideoPath(videoFile);
			}else{
				Log.d("EVMELIN_EDU_TJ25MS", "Video does NOT exist in SD, "+Uri.parse(videoURL));
				if(btnOperate != null)
					btnOperate.setText(getString(R.string.btn_video_download));
				vVideo.setVideoURI(Uri.parse(videoURL));
			}
		}
	}

	/**
	 * Parses base 10; any exception, including one from a null string, yields defaultValue, so
	 * "abc" gives 0 when the default is 0.
	 */
	private Integer getInteger(String strNbr, int defaultValue){
		Integer retVal;
		try{
			retVal = Integer.parseInt(strNbr, 10);
		}catch (Exception e){
			retVal = defaultValue;
		}        
		return retVal; 
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig){ 
		super.onConfigurationChanged(newConfig); 
	}

	/**
	 * Bundle keys for the playback position in milliseconds and the playing state across
	 * recreation.
	 */
	private final String KEY_VIDEO_PROGRESS = "VIDEO_PROGRESS";
	private final String KEY_VIDEO_PLAYING = "VIDEO_PLAYING";

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);   
		if(vVideo != null){
			int videoProgress = vVideo.getCurrentPosition();
			boolean videoPlaying = vVideo.isPlaying();
			Log.d("EVMELIN_EDU_TJ25MS","VideoActivity:onSaveInstanceState:"+videoProgress+" playing:"+videoPlaying);
			outState.putInt(KEY_VIDEO_PROGRESS, videoProgress);
			outState.putBoolean(KEY_VIDEO_PLAYING, videoPlaying);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){ 
		super.onRestoreInstanceState(savedInstanceState);
		// Both keys are needed; position 0 is not sought, and the saved flag chooses between start
		// and pause.
		if((vVideo != null) && savedInstanceState.containsKey(KEY_VIDEO_PROGRESS) && savedInstanceState.containsKey(KEY_VIDEO_PLAYING)){
			int videoProgress = savedInstanceState.getInt(KEY_VIDEO_PROGRESS, 0);
			boolean videoPlaying = savedInstanceState.getBoolean(KEY_VIDEO_PLAYING, false);
			Log.d("EVMELIN_EDU_TJ25MS","VideoActivity:onRestoreInstanceState:"+videoProgress+" playing:"+videoPlaying);
			if(videoProgress > 0){
				vVideo.seekTo(videoProgress);
			}
			if(videoPlaying){
				vVideo.start();
			}else{
				vVideo.pause();
			}
		}
	}

	@Override
	public void onDestroy() {
		if(videoDownloadReceiver != null){
			try{
				// Unregister failures are swallowed so destruction always continues.
				unregisterReceiver(videoDownloadReceiver);
			}catch(Exception e){}
		}
		magicActivity = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		quit();
		super.onBackPressed();
	}

	/**
	 * 自定义个广播接收者
	 *
	 */
	public class VideoDownloadReceiver extends BroadcastReceiver {
		/**
		 * Cache id this receiver answers to, fixed at registration.
		 */
		private String videoId;
		public VideoDownloadReceiver(String videoId) {
			this.videoId=videoId;
		}
		/**
		 * A matching id calls the outer activity's refresh, switching the source and re-enabling
		 * the operate button.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle xBundle = intent.getExtras();
			if(xBundle.containsKey("BUNDLE_DOWNLOAD_RES_ID")){
				String bundleValue = xBundle.getString("BUNDLE_DOWNLOAD_RES_ID");
				if(videoId.equals(bundleValue))
					refresh();
			}
		}
	}

}
