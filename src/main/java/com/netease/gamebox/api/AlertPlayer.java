/*
 * Plays a short beep from a raw resource and vibrates for alerts. The player is prepared once in
 * the constructor, and only when the ringer mode is normal; otherwise playSound does nothing. The
 * player field is guarded by the instance lock, since the error callback may release it while
 * other methods use it.
 */
package com.netease.gamebox.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.netease.gamebox.R;

import java.io.IOException;

public final class AlertPlayer implements MediaPlayer.OnErrorListener {
    private MediaPlayer player;
    private final Activity activity;
    private boolean soundEnabled;

    public AlertPlayer(Activity activity) {
        this.activity = activity;
        player = null;
        // Ringer mode is read once, so a later change to silent or vibrate does not affect this
        // instance.
        soundEnabled = ((AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (soundEnabled && player == null) {
            this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            player = createPlayer(this.activity);
        }
    }

    /**
     * Returns null and releases the player when the resource cannot be loaded or prepared, which
     * leaves sound off.
     */
    private MediaPlayer createPlayer(Context context) {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            player.prepare();
        } catch (IOException e) {
            player.release();
            return null;
        }
        return player;
    }

    public synchronized void playSound() {
        if (soundEnabled && player != null) {
            // Rewinds first so repeated calls replay the beep from its start.
            player.seekTo(0);
            player.start();
        }
    }

    public synchronized void vibrate() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            try {
                // Vibrates for 200 ms; a SecurityException is swallowed, so a refused vibration
                // fails silently.
                vibrator.vibrate(200);
            } catch (SecurityException se) {
            }
        }
    }

    /**
     * After close, playSound is a no-op because the player is null.
     */
    public synchronized void close() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // For any error code other than 100 the player is released and dropped; returning true
        // marks the error handled either way.
        if (what != 100) {
            mp.release();
            player = null;
        }
        return true;
    }
}
