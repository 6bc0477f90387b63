/*
 * Checked, so callers must handle it; HttpProxyCache only builds one to pass to
 * CacheListener.onError, wrapping the IOException.
 */
package com.hiscene.hiarsdk.media.cache;

/**
 * Failure of the video cache: the remote source, the cache file or the local proxy.
 */
public class ProxyCacheException extends Exception {

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
