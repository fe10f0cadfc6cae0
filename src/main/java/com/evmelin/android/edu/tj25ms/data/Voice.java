/*
 * Records microphone audio into one fixed temp file and plays a voice file back. It broadcasts a
 * "stop_voice" app event whenever playback ends, fails or is toggled off. The isPlaying flag is
 * the shared state: play() uses it as a toggle, and record() checks it to stop playback before
 * recording. stop() releases the recorder and nulls it, so the next record() builds a fresh one
 * and getAmplitude() reads 0 until then.
 */
package com.evmelin.android.edu.tj25ms.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tj25ms.Helper;

import java.io.File;
import java.io.IOException;

import net.fennono.android.utils.MagicContext;

public class Voice extends Cachable {

    private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";

    private final int SETTINGS_SAMPLE_RATE_IN_HZ = 8000;

    private final String SETTINGS_TEMP_FILE = "recording.mp3";

    private Context context;

    private MediaRecorder mediaRecorder;
    private MediaPlayer player;
    private MagicContext magicContext;

    private boolean isPlaying;

    public Voice(Context context) {
        super(context);

        mediaRecorder = new MediaRecorder();
        isPlaying = false;

        setCachePath("/sdcard/com.evmelin.android.edu.tj25ms/voice/cache/");

        this.context = context;
        magicContext = new MagicContext(context);
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns MediaRecorder.getMaxAmplitude(), the peak since the previous call, as a double, or 0
     * once stop() has released the recorder.
     */
    public double getAmplitude() {
        double val = 0.0d;

        if (mediaRecorder != null) {
            val = mediaRecorder.getMaxAmplitude();
        }

        return val;
    }

    /**
     * If the recorder was never started, stop() throws; the exception is caught and printed, and
     * the recorder is kept rather than nulled.
     */
    public void stop() {
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While isPlaying, any call stops the current player and ignores filePath. Otherwise a
     * non-empty path starts playback and an empty one only broadcasts the stop event. record()
     * relies on this by calling play("") to stop playback.
     */
    public void play(String filePath) {
        Log.d(LOG_TAG, "To play "+filePath+" isPlaying:"+isPlaying);

        if (isPlaying) {
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();

                broadcastPlayerStopped();
            }

            isPlaying = false;
        } else {
            if (!TextUtils.isEmpty(filePath)) {
                try {
                    player = new MediaPlayer();

                    File voiceFile = new File(filePath);
                    player.setDataSource(voiceFile.getAbsolutePath());
                    player.prepare();
                    player.start();

                    isPlaying = true;

                    // When playback finishes on its own, the listener clears isPlaying and
                    // releases the player, so the next play() starts playback instead of stopping
                    // it.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(LOG_TAG, "onCompletion");

                            broadcastPlayerStopped();

                            player.release();
                            isPlaying = false;
                        }
                    });
                } catch (Exception ex) {
                    if (player != null) player.release();
                    broadcastPlayerStopped();
                    isPlaying = false;

                    ex.printStackTrace();
                }
            } else {
                broadcastPlayerStopped();
            }
        }
    }

    private void broadcastPlayerStopped() {
        Helper.emitAppEvent(context, "invokeAction", "stop_voice");
    }

    /**
     * Returns true only when the recorder reaches start(), and false for an empty temp path. The
     * setters follow the MediaRecorder state order: source, format, encoder and rate, output file,
     * prepare, start. Any exception from that order is caught and yields false.
     */
    public boolean record() {
        boolean flagOk = false;

        String fileVoice = getRecordTempFile();
        if (!TextUtils.isEmpty(fileVoice)) {
            if (isPlaying) {
                play(""); /** Try to stop anything **/
            }

            try {
                if (mediaRecorder == null) mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(SETTINGS_SAMPLE_RATE_IN_HZ);
                mediaRecorder.setOutputFile(fileVoice);
                mediaRecorder.prepare();
                mediaRecorder.start();

                flagOk = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return flagOk;
    }

    /**
     * Appends the temp name to the inherited SD card path, or returns an empty path unchanged so
     * record() skips recording.
     */
    public String getRecordTempFile() {
        String fileVoice = getSDCardPath();
        if (!TextUtils.isEmpty(fileVoice)) {
            fileVoice += SETTINGS_TEMP_FILE;
        }

        return fileVoice;
    }
}
