/*
 * Classifies browse entries; only MUSIC and VIDEO pass isMusicOrVideo, while IMAGE, FOLDER and
 * INVALID do not.
 */
package com.welreto.utils;

/**
 * Kind of a browse entry. FOLDER is for containers only; INVALID for items of no known kind.
 */
public enum MediaType {
    MUSIC,
    VIDEO,
    IMAGE,
    FOLDER,
    INVALID;

    /**
     * Only music and video have a duration, a play mode and a next track.
     */
    public boolean isMusicOrVideo() {
        return this == MUSIC || this == VIDEO;
    }
}
