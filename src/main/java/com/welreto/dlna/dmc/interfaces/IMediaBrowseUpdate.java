/*
 * Receives a browse result: the child items, the bit-play flag, an error flag and the browsed
 * container id.
 */
package com.welreto.dlna.dmc.interfaces;

import com.welreto.dlna.dmp.ContentItem;

import java.util.ArrayList;

public interface IMediaBrowseUpdate {
    void onMediaBrowseUpdate(ArrayList<ContentItem> contentItems, boolean isBitPlayContent, boolean isError, String containerId);
}
