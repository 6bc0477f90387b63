/*
 * Implemented by the caller; HttpProxyCache calls both methods from its download thread.
 */
package com.hiscene.hiarsdk.media.cache;

/**
 * Told of the download's progress and of its failure.
 */
public interface CacheListener {

    void onCacheDataAvailable(int percent);

    void onError(ProxyCacheException e);
}
