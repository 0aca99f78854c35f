/*
 * Pins down by example how AppUtils detects media types and how it writes and reads times.
 * getTypeFromItem gets jUPnP DIDL items built from a class name and at most one resource, whose
 * protocol info carries the MIME type. It returns a Pair of MediaType and MediaSubtype, with
 * INVALID wherever nothing applies. getTimeFromLong writes seconds as a seek target or for
 * display, and getDurationFromString reads such strings back into whole seconds.
 */
package com.welreto.utils;

import android.support.v4.util.Pair;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppUtilsTest {

    private static Res res(String protocolInfo, String url) {
        // Every resource gets a fixed size of 10; the cases vary only the protocol info and the
        // URL.
        return new Res(new ProtocolInfo(protocolInfo), 10L, url);
    }

    private static Item item(String clazz, Res res) {
        // A bare Item with the given class, so type detection cannot lean on a typed subclass such
        // as MusicTrack.
        Item item = new Item("1", "0", "a", "b", new DIDLObject.Class(clazz));
        item.addResource(res);
        return item;
    }

    private static void assertType(MediaType type, MediaSubtype subtype, Item item) {
        Pair<MediaType, MediaSubtype> types = AppUtils.getTypeFromItem(item);
        assertEquals(type, types.first);
        assertEquals(subtype, types.second);
    }

    /** What the browse keeps (a known type and subtype) and what it skips. */
    @Test
    public void getTypeFromItemTellsTypeFromClassOrMimeAndSubtypeFromMimeOrExtension() {
        // Kept: the type from the DIDL class, the subtype from the MIME type, "x-" ignored.
        assertType(MediaType.MUSIC, MediaSubtype.WAV, new MusicTrack("1", "0", "a", "b", "c", "d",
                res("http-get:*:audio/x-wav:*", "http://phone/audio-item-1")));
        // The same track with audio/wav, which has no x- prefix, must also give a WAV subtype.
        assertTrue(AppUtils.getTypeFromItem(new MusicTrack("1", "0", "a", "b", "c", "d",
                res("http-get:*:audio/wav:*", "http://phone/audio-item-1"))).second.isWAV());
        assertType(MediaType.IMAGE, MediaSubtype.JPG, new ImageItem("2", "0", "a", "b",
                res("http-get:*:image/jpeg:*", "http://phone/storage/p.jpeg")));
        // A plain item: the type from the MIME type ("x-ms-" ignored).
        assertType(MediaType.VIDEO, MediaSubtype.WMV, item("object.item",
                res("http-get:*:video/x-ms-wmv:*", "http://box/v")));
        // An unknown MIME subtype or a wildcard: the subtype from the URL's extension.
        assertType(MediaType.MUSIC, MediaSubtype.MP3, new MusicTrack("4", "0", "a", "b", "c", "d",
                res("http-get:*:application/octet-stream:*", "http://box/Song.MP3?x=1")));
        // A wildcard MIME type and a plain item class give no type at all, yet the subtype still
        // comes from the .flac extension.
        assertType(MediaType.INVALID, MediaSubtype.FLAC, item("object.item",
                res("http-get:*:*:*", "http://box/song.flac")));

        // Skipped: a subtype the box does not play, no resource, no known type, no item.
        assertType(MediaType.VIDEO, MediaSubtype.INVALID, new VideoItem("6", "0", "a", "b",
                res("http-get:*:video/mp4:*", "http://box/clip.mp4")));
        // A MusicTrack with no resource: its class gives the type, but with no MIME type or URL
        // there is nothing to give a subtype.
        assertType(MediaType.MUSIC, MediaSubtype.INVALID, new MusicTrack("7", "0", "a", "b", "c", "d"));
        assertType(MediaType.INVALID, MediaSubtype.INVALID, item("object.item.textItem",
                res("http-get:*:text/plain:*", "http://box/notes.txt")));
        // A null item must give a pair of INVALIDs rather than throw.
        assertType(MediaType.INVALID, MediaSubtype.INVALID, null);
    }

    @Test
    public void timeIsWrittenAsSeekTargetOrForDisplay() {
        // 65 seconds is 0 h 1 min 5 s: the seek form always writes hours as H:MM:SS, while the
        // display form leaves out zero hours, as 01:05 shows, and keeps them when set, as 1:02:05
        // shows.
        assertEquals("0:01:05", AppUtils.getTimeFromLong(65, true));
        assertEquals("01:05", AppUtils.getTimeFromLong(65, false));
        assertEquals("1:02:05", AppUtils.getTimeFromLong(3725, false));
        // A negative time is written as zero.
        assertEquals("0:00:00", AppUtils.getTimeFromLong(-4, true));
    }

    @Test
    public void durationIsReadInWholeSecondsOrNegative() {
        assertEquals(4, AppUtils.getDurationFromString("00:00:04"));
        // 1×3600 + 2×60 + 5 = 3725; the .500 fraction is dropped rather than rounded up to 3726.
        assertEquals(3725, AppUtils.getDurationFromString("1:02:05.500"));
        // A string that is not a time, such as the NOT_IMPLEMENTED a UPnP renderer may report,
        // gives -1.
        assertEquals(-1, AppUtils.getDurationFromString("NOT_IMPLEMENTED"));
        // 61 minutes is out of range, so the string gives -1 instead of being read as 3660
        // seconds.
        assertEquals(-1, AppUtils.getDurationFromString("0:61:00"));
        assertEquals(-1, AppUtils.getDurationFromString(null));
    }
}
