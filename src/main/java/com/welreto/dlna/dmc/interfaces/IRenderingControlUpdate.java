/*
 * Listener for rendering-control changes: the current volume as an int and the play mode.
 */
package com.welreto.dlna.dmc.interfaces;

import org.jupnp.support.model.PlayMode;

public interface IRenderingControlUpdate {
    void onVolumeChanged(int currentVolume);

    void onPlayModeChanged(PlayMode playMode);
}
