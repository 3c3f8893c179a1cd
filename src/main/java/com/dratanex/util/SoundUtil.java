/*
 * Plays a sound from a URI with a new MediaPlayer for each call, releasing the player when setup
 * fails or playback ends.
 */
package com.dratanex.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseArray;

import java.io.IOException;

/**
 * Manages playing sound for the whole app
 */
public class SoundUtil {

    /**
     * Sparsearray map for storing media players
     */
    private static SparseArray<MediaPlayer> soundPoolMap = new SparseArray<MediaPlayer>();

    public static void playSoundFromUri(Context context, Uri uri, float volume) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(volume, volume);

        try {
            mediaPlayer.setDataSource(context, uri);
        }
        catch (IOException e) {
            // A failed setup releases the player and returns without an error.
            mediaPlayer.release();
            return;
        }

        try {
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
        }
        catch (IOException e) {
            mediaPlayer.release();
            return;
        }

        // No reference to the player is kept, so this listener is what releases it after playback.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
