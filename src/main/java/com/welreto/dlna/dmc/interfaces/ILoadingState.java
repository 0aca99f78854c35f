/*
 * Callback pair marking the start and end of a loading operation.
 */
package com.welreto.dlna.dmc.interfaces;

public interface ILoadingState {
    void onLoadingStarted();
    void onLoadingFinished();
}
