package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * The kinds of player the audio service offers; the screens send its ordinal as PLAYER_TYPE.
 */
public enum PlayerType {
    /**
     * Screens send the ordinal, so reordering or inserting constants changes what a PLAYER_TYPE
     * value means.
     */
    STREAM
}
