/*
 * Tests media opened from the page: pictures, videos, other files and voice messages. Each case
 * starts with a bridge call on the main screen and is checked through the child activity it
 * starts, a viewer intent or the latest toast. Files are served by putting bytes on the portal
 * with putFile, whose returned URL is passed to the bridge. Toasts from background work are
 * awaited with toasted rather than read at once.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evmelin.android.edu.tj25ms.data.Voice;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MediaTest extends AppTestBase {

    /**
     * Polls until the latest toast shows the given string resource; false if it never does within
     * waitUntil's limit.
     */
    private boolean toasted(final int message) throws Exception {
        return waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return context.getString(message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aPictureIsShown() throws Exception {
        Education education = openMain(22);
        education.call("openImage", portal.url() + "files/a.png");
        ImageActivity image = startChild(main, ImageActivity.class);
        assertEquals(portal.url() + "files/a.png", shadowOf((WebView) image.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aVideoIsDownloadedPlayedFromTheFileAndRemoved() throws Exception {
        Education education = openMain(22);
        final String url = portal.putFile("lesson.mp4", new byte[]{ 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        // With "0" and "true", the video screen offers a download button labelled with the
        // download text.
        education.call("openVideo", "Lesson", url, "0", "true");
        final VideoActivity video = startChild(main, VideoActivity.class);
        final Button operate = (Button) video.findViewById(R.id.operateBtn);
        assertEquals(context.getString(R.string.btn_video_download), operate.getText().toString());

        // The first click downloads the file; when it is stored, the button turns into the remove
        // button and stays enabled.
        operate.performClick();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return context.getString(R.string.btn_video_remove).equals(operate.getText().toString());
            }
        }));
        assertTrue(operate.isEnabled());
        // A second click deletes the local file, so the label goes back to download.
        operate.performClick();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return context.getString(R.string.btn_video_download).equals(operate.getText().toString());
            }
        }));
    }

    @Test
    public void aVideoMayForbidDownloadsCloseByItselfAndNeedsStorage() throws Exception {
        Education education = openMain(22);
        // With "1000" and "false", the download button is gone and the screen closes itself after
        // the timeout toast.
        education.call("openVideo", "Lesson", portal.url() + "files/x.mp4", "1000", "false");
        VideoActivity video = startChild(main, VideoActivity.class);
        assertEquals(View.GONE, video.findViewById(R.id.operateBtn).getVisibility());
        assertTrue(toasted(R.string.msg_video_timeout));
        assertTrue(video.isFinishing());

        // With external storage reported as removed, a download click fails at once, so the toast
        // is read without waiting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // This call passes only the title and URL, without the last two arguments.
        education.call("openVideo", "Lesson", portal.url() + "files/x.mp4");
        startChild(main, VideoActivity.class).findViewById(R.id.operateBtn).performClick();
        assertEquals(context.getString(R.string.msg_download_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesOpenInAViewerForTheirType() throws Exception {
        Education education = openMain(22);
        // A .pdf file is handed to a viewer through ACTION_VIEW with the application/pdf type.
        education.call("openFile", "Report", portal.putFile("report.pdf", "%PDF-1.4".getBytes("UTF-8")));
        final Intent[] viewer = new Intent[1];
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                viewer[0] = shadowOf(main).getNextStartedActivity();
                return viewer[0] != null;
            }
        }));
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());

        // An unknown extension gets no viewer; the open-file-fail toast is shown instead.
        education.call("openFile", "Notes", portal.putFile("notes.zzz", new byte[]{ 1 }));
        assertTrue(toasted(R.string.msg_open_file_fail));
    }

    @Test
    public void aVoiceMessagePlaysAndStops() throws Exception {
        Education education = openMain(22);
        String url = portal.putFile("hello.m4a", new byte[]{ 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        // Builds the local path Voice uses for this URL, namely the SD card path plus genToken("",
        // url), so the test can check the download there.
        String local = new Voice(context).getSDCardPath() + new Voice(context).genToken("", url);
        // MediaInfo(3000, 0) gives the shadow player a 3000 ms duration and no preparation delay
        // for that file, so it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
        education.call("openVoice", url);
        // Playing a voice message first stores it at the computed path.
        assertTrue(new java.io.File(local).isFile());
        // An empty URL stops playback and tells the page with invokeAction stop_voice.
        education.call("openVoice", "");
        assertTrue(sentEvent("invokeAction", "stop_voice"));
    }
}
