/*
 * Holds one media item's URI, type, subtype and playback positions, plus the raw metadata XML it
 * arrived with, and pulls title, artist and album out of that XML at construction. Parsing happens
 * only once, in the constructor via getMediaInfo. setMetaData later replaces the stored text
 * without parsing it again, so the three extracted fields keep their old values. getUriString
 * rewrites a PCM suffix for WAV items when it is read, while the stored URI stays as given.
 */
package com.welreto.models;

import com.welreto.constants.AppConstants;
import com.welreto.utils.AppUtils;
import com.welreto.utils.Log;
import com.welreto.utils.MediaSubtype;
import com.welreto.utils.MediaType;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * class designed to encapsulate data for a media file
 */
public class CurrentMedia {
    public static final String TAG = AppConstants.APP_TAG + CurrentMedia.class.getSimpleName();
    /**
     * Empty until setName is called; the constructor never sets it.
     */
    private String name = "";
    private String uriString = ""; // the URL for this media.
    private String metaData = ""; // this media's additional data.
    private MediaType mediaType;
    private MediaSubtype mediaSubtype;
    /**
     * Both durations start at 0 until their setters run.
     */
    private long currentDuration;
    private long totalDuration;

    private String artist;
    private String album;

    private String title;

    /**
     * metaData must not be null, because StringReader would throw a NullPointerException that
     * getMediaInfo does not catch. An empty or malformed string only logs a parse error and leaves
     * title, artist and album null.
     */
    public CurrentMedia(String uriString, String metaData, MediaType mediaType, MediaSubtype mediaSubtype) {
        this.uriString = uriString;
        this.metaData = metaData;
        this.mediaType = mediaType;
        this.mediaSubtype = mediaSubtype;
        getMediaInfo(metaData);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For WAV media, a trailing ".pcm" in the URI is replaced by ".wav".
     */
    public String getUriString() {
        // Needs a non-null mediaSubtype. The suffix is cut by its own length: a 14-character URI
        // ending in a 4-character PCM suffix keeps its first 10 characters, then gets the WAV
        // suffix appended.
        if (getMediaSubtype().isWAV() && (uriString != null) && uriString.endsWith(AppConstants.PCM_FILE_FORMAT))
            return uriString.substring(0, uriString.length() - AppConstants.PCM_FILE_FORMAT.length()) + AppConstants.WAV_FILE_FORMAT;
        else
            return uriString;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public long getCurrentDuration() {
        return currentDuration;
    }

    public String getCurrentDurationString() {
        return AppUtils.getTimeFromLong(currentDuration, false);
    }

    public void setCurrentDuration(long currentDuration) {
        this.currentDuration = currentDuration;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public String getTotalDurationString() {
        return AppUtils.getTimeFromLong(totalDuration, false);
    }

    public MediaSubtype getMediaSubtype() {
        return mediaSubtype;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    private void getMediaInfo(String xml) {
        try {
            StringReader sr = new StringReader(xml);
            InputSource is = new InputSource(sr);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Metadata comes from the network: refuse DOCTYPEs and entity expansion
            try {
                // A parser that lacks this feature throws here; the exception is ignored and
                // parsing continues with only entity expansion turned off.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(is);

            Element docElement = document.getDocumentElement();
            // The factory is left non-namespace-aware, so elements are matched by their full
            // qualified name as AppConstants spells it, anywhere in the tree.
            NodeList titleNodes = docElement.getElementsByTagName(AppConstants.DC_TITLE);
            if (titleNodes != null && titleNodes.getLength() > 0) {
                // Only the first match in document order is used, and getTextContent joins all
                // text beneath it.
                title = titleNodes.item(0).getTextContent();
            }

            NodeList artistNodes = docElement.getElementsByTagName(AppConstants.DC_CREATOR);
            if (artistNodes != null && artistNodes.getLength() > 0) {
                artist = artistNodes.item(0).getTextContent();
            }

            NodeList albumNodes = docElement.getElementsByTagName(AppConstants.UPNP_ALBUM);
            if (albumNodes != null && albumNodes.getLength() > 0) {
                album = albumNodes.item(0).getTextContent();
            }


        } catch (ParserConfigurationException e) {
            // Every exception caught here is raised before any element is read, so title, artist
            // and album all stay null; the error is only logged at verbose level.
            Log.v(TAG, "Parse MetaData error!");
        } catch (SAXException e) {
            Log.v(TAG, "SAX error!");
        } catch (IOException e) {
            Log.v(TAG, "IO error!");
        }
    }
}
