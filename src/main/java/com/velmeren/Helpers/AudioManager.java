/*
 * Plays a short negative-acknowledge tone on the notification stream at full volume when a scan
 * finds nothing.
 */
package com.velmeren.Helpers;

import android.media.ToneGenerator;

import com.velmeren.isskit.Helpers.LogManager;

public final class AudioManager {
    private static final int SCAN_ERROR_TONE_MILLIS = 300;

    private AudioManager() { }

    /** Sounds the error tone for a barcode that found nothing. */
    public static void scanError() {
        try {
            // A new ToneGenerator for each call; a failure to create or play it is only logged, so
            // scanning goes on without sound.
            final ToneGenerator toneGenerator = new ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, SCAN_ERROR_TONE_MILLIS);
            // Release waits twice the tone length, 600 ms, so the 300 ms tone finishes before the
            // generator is freed.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, SCAN_ERROR_TONE_MILLIS * 2);
        } catch (RuntimeException e) {
            LogManager.log(e, "Scan error tone unavailable");
        }
    }
}
