/*
 * Listener for playback metadata: transport state, album, title, artist and position and duration
 * in whole seconds, each call tagged with the MediaType it concerns.
 */
package com.welreto.dlna.dmc.interfaces;

import com.welreto.utils.MediaType;

import org.jupnp.support.model.TransportState;

public interface IMetadataUpdate {
    void onPlayerStateChanged(TransportState transportState, MediaType mediaType);

    void onAlbumNameReceived(String albumName, MediaType mediaType);

    void onMediaTitleReceived(String mediaTitle, MediaType mediaType);

    void onProgressInfoReceived(int positionInSeconds, int durationInSeconds, MediaType mediaType);

    void onArtistNameReceived(String artistName, MediaType mediaType);
}
