/*
 * Plays one media source named by dataSource through an Android MediaPlayer and reports progress
 * through the base class's callbacks. start() builds or resets the player, registers listeners,
 * prepares synchronously and begins playback. The listeners and the IOException path all post
 * their callbacks to the main looper, so status and error callbacks run on the main thread
 * whatever thread raised them. Status 0 follows preparation, status 1 follows completion, and
 * error code 2 marks a failure. stop() releases the player, so the next start() builds a new one.
 */
package com.norletix.audio.base;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.utils.MLog;

import java.io.IOException;

/**
 * @biref 媒体播放器 使用 MediaPlayer
 */

public class AudioFilePlayerImpl extends BaseAudioPlayer<short[]> {

    private MediaPlayer mediaPlayer;
    private Handler handle = new Handler(Looper.getMainLooper());

    /**
     * Pushed samples are ignored; this player reads only from dataSource.
     */
    @Override
    public void addData(short[] data) {

    }

    @Override
    public void start() {

        super.start();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // A player kept from an earlier start goes back to idle, as setDataSource requires.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    MLog.d("ImAudioPlayerImpl onPrepared");
                    handle.post(new Runnable() {
                        @Override
                        public void run() {
                            if (statusCallback != null) {
                                statusCallback.onStatus(0, "start play " + dataSource, "");
                            }
                        }
                    });

                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MLog.d("ImAudioPlayerImpl onCompletion");
                    handle.post(new Runnable() {
                        @Override
                        public void run() {
                            if (statusCallback != null) {
                                statusCallback.onStatus(1, "finish play " + dataSource, "");
                            }
                        }
                    });
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, final int what, final int extra) {

                    MLog.d("ImAudioPlayerImpl onError what :" + what + " extra : " + extra);

                    handle.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errorCallback != null) {
                                errorCallback.onError(2, "start play " + dataSource + " error");
                            }
                        }
                    });

                    // Returning false tells MediaPlayer the error was not handled, which makes it
                    // also call the completion listener, so an error is followed by a status 1
                    // callback.
                    return false;
                }
            });

            MLog.i("mediaPlayer prepareAsync");
            // prepare() blocks the calling thread until the source is ready, so start() takes as
            // long as opening the source does.
            mediaPlayer.prepare();

            mediaPlayer.start();
        } catch (IOException e) {
            // Only IOException is caught; other exceptions from setDataSource, prepare or start
            // leave this method.
            e.printStackTrace();
            MLog.e("ImAudioPlayerImpl error " + e.getMessage());
            handle.post(new Runnable() {
                @Override
                public void run() {
                    if (errorCallback != null) {
                        errorCallback.onError(2, "play " + dataSource + "IOException error ");
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mediaPlayer != null) {
            MLog.i("stop play : " + dataSource);
            // stop() throws on a player that never prepared (e.g. its start failed); release()
            // must still run.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                MLog.e("stop play error", e);
            }
            mediaPlayer.release();
            // Clearing the field makes isWorking return false and makes the next start() create a
            // new player instead of resetting a released one.
            mediaPlayer = null;
        }
    }

    @Override
    public boolean isWorking() {
        // True only while audio is actually playing; a prepared but unstarted, paused or finished
        // player reports false.
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }



}
