/*
 * Callback pair for a player reporting that it started playing or paused.
 */
package com.welreto.dlna.dmc.interfaces;

public interface IPlayerResponse {
    void onPlayerPlay();

    void onPlayerPause();
}
