/*
 * Plays the door-open sound on a new player each call; the player releases itself when playback
 * ends.
 */
package com.synotor.utils;

import android.media.MediaPlayer;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;

/**
 * Plays the door-open sound.
 */
public class PlayMusicUtil {

	public static void playMusic() {
		MediaPlayer player = MediaPlayer.create(MyApplication.getInstance(), R.raw.open_sound);
		// create gives null when the sound cannot be prepared, and the call then does nothing.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing on completion frees each call's player.
				mp.release();
			}
		});
		player.start();
	}
}
