/*
 * Plays one audio stream from a URL as a ringtone-style sound through a single process-wide
 * instance that owns at most one MediaPlayer at a time. Each play request stops and releases the
 * previous player, builds a new one, attaches listeners and prepares it asynchronously; the
 * prepared listener then starts playback. The prepared and playing flags are shared by the
 * listeners, stop and resetPlayer, and playing decides whether stop actually calls into the
 * player.
 */
package com.misanix.tools.call.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.misanix.tools.call.utils.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaPlayerManager {

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an activity.
     */
    private Context context;
    private MediaPlayer player;
    /**
     * Becomes true only in the prepared callback and is cleared by stop, resetPlayer and the error
     * listener.
     */
    private boolean prepared = false;
    private boolean playing = false;
    
    // 单线程执行器
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private MediaPlayerManager() {
    }

    // 静态内部类实现单例
    private abstract static class MediaPlayerManagerHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization guarantees this runs once even with concurrent callers.
         */
        private static final MediaPlayerManager INSTANCE = new MediaPlayerManager();
    }

    public static MediaPlayerManager getInstance() {
        return MediaPlayerManagerHolder.INSTANCE;
    }

    /**
     * 初始化媒体播放器
     * @param context 应用上下文，建议使用ApplicationContext
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context.getApplicationContext();
    }

    /**
     * 重置媒体播放器
     */
    private void resetPlayer() {
        if (player != null) {
            try {
                // reset throws IllegalStateException in some player states; catching it lets
                // release below still run.
                player.reset();
            } catch (IllegalStateException e) {
                Logger.error("MediaPlayerUtils", "reset error: " + e.getMessage());
            }
            // A new player replaces this one, so its decoder and audio resources are freed.
            player.release();
            player = null;
        }
        prepared = false;
        playing = false;
    }

    /**
     * 设置媒体播放器监听器
     */
    private void setupListeners() {
        if (player == null) {
            return;
        }

        // Playback starts here automatically, so callers never call start themselves after
        // playNetworkMp3.
        player.setOnPreparedListener(player -> {
            Logger.debug("MediaPlayerUtils", "onPrepared");
            prepared = true;
            playing = true;
            player.start();
        });

        player.setOnCompletionListener(player -> {
            Logger.debug("MediaPlayerUtils", "onCompletion");
            playing = false;
        });

        player.setOnErrorListener((player, what, extra) -> {
            Logger.error("MediaPlayerUtils", "onError: what=" + what + ", extra=" + extra);
            playing = false;
            prepared = false;
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });

        player.setOnBufferingUpdateListener((player, percent) -> {
        });
    }

    /**
     * 播放网络MP3文件
     * @param url MP3文件地址
     * @param isLooping 是否循环播放
     */
    public void playNetworkMp3(String url, boolean isLooping) {
        if (TextUtils.isEmpty(url)) {
            Logger.error("MediaPlayerUtils", "playNetworkMp3: url is empty");
            return;
        }
        Logger.debug("MediaPlayerUtils", "playNetworkMp3: " + url);

        // stop halts audio only if it is playing, then resetPlayer releases the old player, so two
        // players never sound at once.
        stop();
        resetPlayer();

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)  // 铃声
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)  // 提示音类型
                            .build()
            );
            player.setDataSource(url);

            player.setLooping(isLooping);
            player.setVolume(1.0f, 1.0f);
            player.setAudioStreamType(AudioManager.STREAM_RING);

            // Listeners must be attached before prepareAsync, otherwise the prepared event could
            // be missed and playback would never start.
            setupListeners();
            player.prepareAsync();
        } catch (IOException e) {
            Logger.error("MediaPlayerUtils", "playNetworkMp3 error: " + e.getMessage());
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (player != null) {
            Logger.debug("MediaPlayerUtils", "stop");
            try {
                // Guarded by playing, so a player that never finished preparing is not told to
                // stop.
                if (playing) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                Logger.error("MediaPlayerUtils", "stop error: " + e.getMessage());
            }
            playing = false;
            prepared = false;
        }
    }

}
