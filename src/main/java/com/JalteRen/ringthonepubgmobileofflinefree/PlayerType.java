/*
 * A single-value enum, so every stored player type is STREAM.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/** How audio is played; the screens store it and play every track by streaming. */
public enum PlayerType {
    STREAM
}
