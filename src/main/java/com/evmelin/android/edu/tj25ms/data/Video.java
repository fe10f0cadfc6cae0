/*
 * A Cachable for video, with its cache under a fixed external-storage path and app storage "EDU"
 * opened through MagicContext; it also tells which URLs are streams.
 */
package com.evmelin.android.edu.tj25ms.data;

import android.content.Context;
import android.text.TextUtils;

import net.fennono.android.utils.MagicContext;

public class Video extends Cachable {
	private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
	private final String KEY_PATH = "KEY_PATH";
	private final String KEY_FILE = "KEY_FILE";

	private final String SETTINGS_VIDEO_VER = "SETTINGS_CONTACT_VER_";
	private final String SETTINGS_VIDEO_DATA = "SETTINGS_CONTACT_DATA_";
	private Context context;
	private MagicContext magicContext;

	public Video(Context context) {
		super(context);
		setCachePath("/sdcard/com.evmelin.android.edu.tj25ms/video/cache/");
		this.context = context;
		magicContext = new MagicContext(context);
		magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Empty and non-http URLs count as streams. Because of the lower-casing, http and https URLs
	 * of any case count as streams only when getExtName gives ".m3u8".
	 */
	public boolean isStreamVideo(final String url) {
		boolean result = true;
		if(!TextUtils.isEmpty(url)) {
			String lurl = url.toLowerCase();
			if(lurl.indexOf("http") == 0 && !getExtName(lurl).equals(".m3u8"))
				result = false;
		}
		return result;
	}
}
