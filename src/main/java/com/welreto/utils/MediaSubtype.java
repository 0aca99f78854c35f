/*
 * Maps media format names to enum constants, each holding its AppConstants subtype string.
 * fromString normalizes its input and then scans values() for an exact match, and the two
 * predicates let callers single out WAV or reject INVALID without comparing constants.
 */
package com.welreto.utils;

import com.welreto.constants.AppConstants;

import java.util.Locale;

/**
 * The media formats the box plays, named as in AppConstants, plus INVALID for any other format.
 */
public enum MediaSubtype {
    MP1(AppConstants.MP1_SUBTYPE),
    MP2(AppConstants.MP2_SUBTYPE),
    MP3(AppConstants.MP3_SUBTYPE),
    OGG(AppConstants.OGG_SUBTYPE),
    WAV(AppConstants.WAV_SUBTYPE),
    FLAC(AppConstants.FLAC_SUBTYPE),

    H264(AppConstants.H264_SUBTYPE),
    MPA(AppConstants.MPA_SUBTYPE),
    MPEG(AppConstants.MPEG_SUBTYPE),
    WMV(AppConstants.WMV_SUBTYPE),
    DIVX(AppConstants.DIVX_SUBTYPE),
    XVID(AppConstants.XVID_SUBTYPE),
    ACC(AppConstants.ACC_SUBTYPE),

    PNG(AppConstants.PNG_SUBTYPE),
    JPG(AppConstants.JPG_SUBTYPE),
    BMP(AppConstants.BMP_SUBTYPE),
    GIF(AppConstants.GIF_SUBTYPE),

    INVALID("");

    private final String subtype;

    MediaSubtype(String subtype) {
        this.subtype = subtype;
    }

    public boolean isWAV() {
        return this == WAV;
    }

    public boolean isValidMediaSubtype() {
        return this != INVALID;
    }

    /**
     * Maps a MIME subtype or a file extension (without the dot) to its subtype, ignoring case and
     * an "x-" or "x-ms-" prefix: "x-wav" gives WAV, "x-ms-wmv" WMV and "jpeg" JPG. Anything else,
     * null included, gives INVALID.
     */
    public static MediaSubtype fromString(String value) {
        if (value == null) {
            return INVALID;
        }
        // Lowercasing with Locale.US keeps the result independent of the device locale's case
        // rules, so " X-MS-WMV " becomes "x-ms-wmv".
        String name = value.trim().toLowerCase(Locale.US);
        // The longer prefix is tested first, since stripping "x-" first would leave "ms-wmv",
        // which matches nothing.
        if (name.startsWith("x-ms-")) {
            name = name.substring("x-ms-".length());
        } else if (name.startsWith("x-")) {
            name = name.substring("x-".length());
        }
        if (name.equals("jpeg")) {
            name = AppConstants.JPG_SUBTYPE;
        }
        // Inputs such as "", only spaces, or a bare "x-" end here.
        if (name.isEmpty()) {
            return INVALID;
        }
        // A match needs the AppConstants string to equal the lowercased name exactly, so a
        // constant with capitals could never match.
        for (MediaSubtype mediaSubtype : values()) {
            if (mediaSubtype.subtype.equals(name)) {
                return mediaSubtype;
            }
        }
        return INVALID;
    }
}
