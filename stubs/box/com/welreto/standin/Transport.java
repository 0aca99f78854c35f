/*
 * Part of the stand-in for the WelreTo box, a device that is not rebuilt: the renderer's
 * AVTransport. It fetches the URI it is given, takes the track length from the metadata it is
 * given (res@duration), keeps state and position, and its LastChange events carry the transport
 * state, track duration, relative position and track metadata together.
 */
package com.welreto.standin;

import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;

public class Transport extends AbstractAVTransportService {

    private String uri;
    private String metaData = "";
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    /** Track length in ms, -1 when the metadata gives none. */
    private long length = -1;
    /** Position in ms at the time {@code since}; while PLAYING it runs on from there. */
    private long position;
    private long since;
    private long firedAt;
    private boolean changed = true;

    public Transport() {
        super(new LastChange(new Parser()));
    }

    /** Off Android, jUPnP's parser asks for a schema its jar does not hold; events need none. */
    private static class Parser extends AVTransportLastChangeParser {
        @Override
        protected Source[] getSchemaSources() {
            return null;
        }
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metaData) throws AVTransportException {
        try (InputStream in = new URL(uri).openStream()) {
            System.out.println("renderer: fetched " + in.readAllBytes().length + " bytes from " + uri);
        } catch (Exception e) {
            System.out.println("renderer: cannot fetch " + uri + ": " + e);
            throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, e.toString());
        }
        long length;
        try {
            length = ModelUtil.fromTimeString(new DIDLParser().parse(metaData).getItems().get(0).getFirstResource().getDuration()) * 1000;
        } catch (Exception e) {
            length = -1;
        }
        synchronized (this) {
            this.uri = uri;
            this.metaData = metaData == null ? "" : metaData;
            this.length = length;
            to(TransportState.STOPPED, 0);
        }
    }

    @Override
    public synchronized void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
        media();
        if (state != TransportState.PLAYING) {
            to(TransportState.PLAYING, length >= 0 && position >= length ? 0 : position);
        }
    }

    @Override
    public synchronized void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
        if (state != TransportState.PLAYING) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "not playing");
        }
        to(TransportState.PAUSED_PLAYBACK, position());
    }

    @Override
    public synchronized void stop(UnsignedIntegerFourBytes id) {
        to(uri == null ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED, 0);
    }

    @Override
    public synchronized void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
        media();
        if (!"REL_TIME".equals(unit)) {
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
        }
        long to = ModelUtil.fromTimeString(target) * 1000;
        if (length >= 0 && to > length) {
            throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
        }
        to(state, to);
    }

    @Override
    public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
        String time = ModelUtil.toTimeString(position() / 1000);
        return new PositionInfo(1, length(), metaData, uri == null ? "" : uri, time, time, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
        return new TransportInfo(state);
    }

    @Override
    public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
        return new MediaInfo(uri == null ? "" : uri, metaData, new UnsignedIntegerFourBytes(uri == null ? 0 : 1), length(), StorageMedium.NETWORK);
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
        return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
        return new TransportSettings();
    }

    @Override
    protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
        return uri == null ? new TransportAction[0]
                : new TransportAction[] {TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
    }

    // One track at a time: what follows is not offered.

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metaData) throws AVTransportException {
        throw unsupported();
    }

    @Override
    public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw unsupported();
    }

    @Override
    public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw unsupported();
    }

    @Override
    public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw unsupported();
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes id, String mode) throws AVTransportException {
        throw unsupported();
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) throws AVTransportException {
        throw unsupported();
    }

    private static AVTransportException unsupported() {
        return new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    private void media() throws AVTransportException {
        if (uri == null) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no media");
        }
    }

    private void to(TransportState state, long position) {
        this.state = state;
        this.position = position;
        since = System.currentTimeMillis();
        changed = true;
        System.out.println("renderer: " + state + " at " + ModelUtil.toTimeString(position / 1000) + " of " + length() + " " + uri);
    }

    private long position() {
        long at = state == TransportState.PLAYING ? position + System.currentTimeMillis() - since : position;
        return length >= 0 ? Math.min(at, length) : at;
    }

    private String length() {
        return length >= 0 ? ModelUtil.toTimeString(length / 1000) : "NOT_IMPLEMENTED";
    }

    /**
     * Called four times a second: ends a track that has played to its length, and sends an event
     * when the state changed, and at least once a second while playing. LastChange is never reset, so it
     * always holds all four values: jUPnP writes an event's LastChange when it sends it, not when
     * it is fired, and a reset one could go out empty.
     */
    void tick() {
        if (changed()) {
            getPropertyChangeSupport().firePropertyChange("LastChange", null, "");
        }
    }

    private synchronized boolean changed() {
        long now = System.currentTimeMillis();
        if (state == TransportState.PLAYING && length >= 0 && position() >= length) {
            to(TransportState.STOPPED, length);
        }
        if (!changed && (state != TransportState.PLAYING || now - firedAt < 750)) {
            return false;
        }
        changed = false;
        firedAt = now;
        getLastChange().setEventedValue(getDefaultInstanceID(),
                new AVTransportVariable.TransportState(state),
                new AVTransportVariable.CurrentTrackDuration(length()),
                new AVTransportVariable.RelativeTimePosition(ModelUtil.toTimeString(position() / 1000)),
                new AVTransportVariable.CurrentTrackMetaData(metaData));
        return true;
    }
}
