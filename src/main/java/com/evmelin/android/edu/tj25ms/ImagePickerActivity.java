/*
 * Opens the system chooser for images as soon as it starts, then copies each returned picture into
 * the app cache and returns the local paths under ACTIVITY_DATA, together with the caller's
 * ACTIVITY_CHANNEL and ACTIVITY_TAG. The number of paths is capped by the caller's ACTIVITY_DATA
 * number or by Config.RULE_UPLOAD_IMAGE_MAX.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import net.fennono.android.utils.MagicUtils;

/**
 * Lets the user choose pictures (pickImage) and hands back local copies of them.
 */
public class ImagePickerActivity extends Activity {
	private static final int REQUEST_PICK = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		ClipData clip = data.getClipData();
		// Several picks arrive as ClipData, a single one as the intent data.
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}

		Bundle xBundle = getIntent().getExtras();
		int max = 0;
		try {
			max = Integer.parseInt(xBundle.getString("ACTIVITY_DATA", "0"), 10);
		} catch (Exception e) {
		}
		// A missing, unparseable, zero or negative limit falls back to
		// Config.RULE_UPLOAD_IMAGE_MAX.
		if (max <= 0) {
			max = Config.RULE_UPLOAD_IMAGE_MAX;
		}

		ArrayList<String> images = new ArrayList<String>();
		// The cap counts successful copies only: with five picks, max 3 and the second copy
		// failing, picks 1, 3 and 4 are returned.
		for (int i = 0; i < uris.size() && images.size() < max; i++) {
			String path = copy(uris.get(i), i);
			if (!TextUtils.isEmpty(path)) {
				images.add(path);
			}
		}
		Intent result = new Intent();
		result.putStringArrayListExtra("ACTIVITY_DATA", images);
		result.putExtra("ACTIVITY_CHANNEL", xBundle.getString("ACTIVITY_CHANNEL", ""));
		result.putExtra("ACTIVITY_TAG", xBundle.getString("ACTIVITY_TAG", ""));
		setResult(RESULT_OK, result);
		finish();
	}

	private String copy(Uri uri, int index) {
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
		// The pick index is added to the timestamp so copies made in the same millisecond get
		// different names; an unknown MIME type gets the extension "jpg".
		File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + index + "." + (TextUtils.isEmpty(ext) ? "jpg" : ext));
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(file);
			MagicUtils.copy(in, out);
			out.close();
			in.close();
			return file.getPath();
		} catch (Exception e) {
			Log.w("EVMELIN_EDU_TJ25MS", "[ImagePickerActivity:copy] " + uri + " " + e);
			// An empty path makes the caller skip this pick.
			return "";
		}
	}
}
