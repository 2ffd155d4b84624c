package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Told about every status set on an item of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
