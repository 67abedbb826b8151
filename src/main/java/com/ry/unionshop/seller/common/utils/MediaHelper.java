/*
 * Plays one of two bundled sounds, each through a new MediaPlayer that is released in
 * onCompletion, so overlapping calls play at the same time.
 */
package com.ry.unionshop.seller.common.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.ry.unionshop.seller.R;

/**
 * 播放音频；
 */
public class MediaHelper implements MediaPlayer.OnCompletionListener {
	private Context context;

	public void playNewOrder() {
		_play(R.raw.new_order);
	}

	public void playDisconnect() {
		_play(R.raw.net_disconnect);
	}

	public MediaHelper(Context context) {
		if (context == null)
			throw new NullPointerException();
		this.context = context;
	}

	private void _play(int rawId) {
		// Each call gets its own player, with this helper as completion listener, so the player is
		// released once playback ends.
		MediaPlayer player = MediaPlayer.create(context, rawId);
		player.setOnCompletionListener(this);
		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
	}
}
