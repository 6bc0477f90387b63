/*
 * A MediaPlayer that takes its data source from a per-URI cache file and reports errors and
 * readiness to the Unity object "HiARCamera". open names the file after the MD5 of the URI inside
 * HiARPlayerActivity.cacheDirPath. It plays an existing file directly; otherwise it plays through
 * an HttpProxyCache that downloads into that file. release shuts the proxy down before releasing
 * the player.
 */
package com.drasarex.sdk.unity;

import android.media.MediaPlayer;

import com.drasarex.sdk.a.DebugLog;
import com.drasarex.sdk.a.Md5Util;
import com.hiscene.hiarsdk.media.cache.Cache;
import com.hiscene.hiarsdk.media.cache.CacheListener;
import com.hiscene.hiarsdk.media.cache.FileCache;
import com.hiscene.hiarsdk.media.cache.HttpProxyCache;
import com.hiscene.hiarsdk.media.cache.HttpUrlSource;
import com.hiscene.hiarsdk.media.cache.ProxyCacheException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class HiARMediaPlayer extends MediaPlayer implements MediaPlayer.OnErrorListener
        , MediaPlayer.OnPreparedListener, CacheListener{
    /**
     * At most one proxy is live per player; open and release both shut the current one down.
     */
    private HttpProxyCache proxyCache;
    private Cache cache;
    private HttpUrlSource source;

    public HiARMediaPlayer(){
        super();
        // The player's own error callbacks reach onError, which forwards the error code to Unity.
        super.setOnErrorListener(this);
    }

    /**
     * Plays the cached file if it exists; otherwise it streams through a local proxy that fills
     * that file. cacheDirPath must already be set by the activity. An error leaves no data source
     * and is reported to Unity as MEDIA_ERROR_UNKNOWN.
     */
    public void open(String uri){
        String md5 = Md5Util.md5(uri);
        String filePath = HiARPlayerActivity.cacheDirPath + File.separator + md5 + ".mp4";
        DebugLog.log("----------- Android   videoPath   ----------" + filePath);
        boolean isExist = (new File(filePath)).exists();
        if (isExist){
            try {
                setDataSource(filePath);
            } catch (Exception e){
                onError(this, MEDIA_ERROR_UNKNOWN, 0);
            }
        }
        else {
            try {
                cache = new FileCache(new File(filePath));
                source = new HttpUrlSource(uri);
                if (proxyCache != null) {
                    // The old proxy is shut down before a new one replaces it, so reopening leaves
                    // no earlier proxy running.
                    proxyCache.shutdown();
                    proxyCache = null;
                }
                proxyCache = new HttpProxyCache(source, cache);
                proxyCache.setCacheListener(this);
                // The player reads from the proxy's local URL instead of the remote URI.
                setDataSource(proxyCache.getUrl());
            } catch (Exception ex) {
                onError(this, MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * Cache progress is not used.
     */
    @Override
    public void onCacheDataAvailable(int percent) {

    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        UnityPlayer.UnitySendMessage("HiARCamera", "onMediaPlayerError", String.valueOf(what));
        // Returning false marks the error as unhandled, so MediaPlayer goes on to call its
        // completion listener.
        return false;
    }

    @Override
    public void release() {
        if (proxyCache != null) {
            proxyCache.shutdown();
            proxyCache = null;
        }
        super.release();
    }

    @Override
    public void prepare() throws IOException {
        super.prepare();
        super.setOnPreparedListener(this);
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        super.setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        UnityPlayer.UnitySendMessage("HiARCamera", "onMediaPlayerPrepared", "onPrepared");
    }

    @Override
    public void onError(ProxyCacheException e) {

    }
}
