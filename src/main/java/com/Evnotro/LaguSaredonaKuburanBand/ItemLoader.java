package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Marks a component that loads or keeps track of playlist items for a screen; AudioCacheService
 * is one, and the screens hold theirs in a field of this type.
 */
public interface ItemLoader {
}
