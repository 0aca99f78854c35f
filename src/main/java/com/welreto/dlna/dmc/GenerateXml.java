/*
 * Turns a browsed ContentItem into a one-item DIDL-Lite string for the renderer. generate copies a
 * fixed set of fields from the source item into a new Item and fills in defaults where the source
 * has none. normalizeDuration rewrites the resource duration into the padded UPnP form. jUPnP's
 * DIDLParser then serialises the result. The class keeps no state, and every call builds its own
 * parser.
 */
package com.welreto.dlna.dmc;

import com.welreto.constants.AppConstants;
import com.welreto.dlna.dmp.ContentItem;
import com.welreto.utils.Log;

import java.util.Locale;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

/**
 * Builds the DIDL-Lite metadata sent with a URI to the renderer (CurrentURIMetaData). It holds one
 * item with dc:title, dc:creator, upnp:artist, upnp:album, upnp:class and one res carrying the
 * protocolInfo, size and duration when known. CurrentMedia reads dc:title, dc:creator and
 * upnp:album back from it.
 */
public class GenerateXml {

    private static final String TAG = AppConstants.APP_TAG + GenerateXml.class.getSimpleName();
    private static final String DEFAULT_CLASS = "object.item";

    /**
     * Throws when the content is not an item or the XML cannot be written; callers catch it.
     */
    public String generate(ContentItem contentItem) throws Exception {
        Item source = (contentItem == null) ? null : contentItem.getItem();
        if (source == null) {
            throw new IllegalArgumentException("Not an item: " + contentItem);
        }

        // A fresh item, so the browsed one is left untouched and only these fields are sent.
        PersonWithRole artist = source.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);
        // Falls back to the first artist's name when the item has no dc:creator, so dc:creator is
        // filled whenever either one is known.
        String creator = source.getCreator();
        if (creator == null && artist != null) {
            creator = artist.getName();
        }
        // A renderer needs an upnp:class, so an item without one is sent as the plain
        // "object.item".
        DIDLObject.Class clazz = source.getClazz() != null ? source.getClazz() : new DIDLObject.Class(DEFAULT_CLASS);
        // "-1" is the parent id used when the source item carries none.
        String parentId = source.getParentID() != null ? source.getParentID() : "-1";

        Item item = new Item(source.getId(), parentId, source.getTitle(), creator, clazz);
        item.setRestricted(true);
        if (artist != null) {
            item.addProperty(new DIDLObject.Property.UPNP.ARTIST(artist));
        }
        String album = source.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
        if (album != null) {
            item.addProperty(new DIDLObject.Property.UPNP.ALBUM(album));
        }

        Res sourceRes = source.getFirstResource();
        // A resource without a URL is dropped, so the item then goes out with no res element at
        // all.
        if (sourceRes != null && sourceRes.getValue() != null) {
            Res res = new Res();
            res.setValue(sourceRes.getValue());
            // Without protocolInfo, the wildcard "http-get:*:*:*" is sent so the res element stays
            // complete.
            res.setProtocolInfo(sourceRes.getProtocolInfo() != null ? sourceRes.getProtocolInfo() : new ProtocolInfo("http-get:*:*:*"));
            res.setSize(sourceRes.getSize());
            // Renderers may reject unpadded times. For example, "1:2:3.5" is sent as "1:02:03.5".
            res.setDuration(normalizeDuration(sourceRes.getDuration()));
            res.setResolution(sourceRes.getResolution());
            item.addResource(res);
        }

        DIDLContent didl = new DIDLContent();
        didl.addItem(item);
        // Serialisation errors propagate to the caller, as the method's contract says.
        String xml = new DIDLParser().generate(didl);
        Log.d(TAG, "generate() for " + source.getId() + ": " + xml);
        return xml;
    }

    /**
     * Writes a duration as UPnP H:MM:SS[.F], e.g. "0:3:5" as "0:03:05". A value that is not
     * H:M:S is returned as it is; null stays null.
     */
    private static String normalizeDuration(String duration) {
        if (duration == null) {
            return null;
        }
        // String.split drops trailing empty strings, so "0:3:" yields two parts and is returned
        // unchanged by the next check.
        String[] parts = duration.trim().split(":");
        // Forms such as "3:05" or a plain seconds count are passed through as they are.
        if (parts.length != 3) {
            return duration;
        }
        try {
            String fraction = "";
            String secondsPart = parts[2];
            // The fraction keeps its dot and is appended untouched. For example, seconds "5.250"
            // become secondsPart "5" and fraction ".250".
            int dot = secondsPart.indexOf('.');
            if (dot >= 0) {
                fraction = secondsPart.substring(dot);
                secondsPart = secondsPart.substring(0, dot);
            }
            long hours = Long.parseLong(parts[0]);
            long minutes = Long.parseLong(parts[1]);
            long seconds = Long.parseLong(secondsPart);
            // Out-of-range fields leave the text unchanged rather than rewriting it. For example,
            // "0:75:00" is returned as given.
            if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59) {
                return duration;
            }
            // Locale.US keeps the digits ASCII whatever the phone's language. For example, 0, 3
            // and 5 give "0:03:05".
            return String.format(Locale.US, "%d:%02d:%02d%s", hours, minutes, seconds, fraction);
        } catch (NumberFormatException e) {
            return duration;
        }
    }
}
