/*
 * Collects the string names used to tag Intents. These are the action names that the DLNA
 * callbacks broadcast when each UPnP action completes, the extra keys for values carried with
 * those broadcasts, and tags for notification controls. A receiver must register for the exact
 * action string a sender sets, so editing a value here only stays consistent where both sides read
 * it from this class.
 */
package com.welreto.constants;

public class IntentKeys {


    // ---------- INTENT KEYS --------------------------
    public static final String ON_STOP_ACTION = "com.welreto.on_STOP";
    public static final String ON_PLAY_ACTION = "com.welreto.on_play";
    public static final String ON_SET_URI_ACTION = "com.welreto.on_set_uri_action";
    public static final String ON_PAUSE_ACTION = "com.welreto.on_pause";
    public static final String ON_NEXT_ACTION = "com.welreto.on_next";
    public static final String ON_CONTENT_BROWSE_ACTION = "com.welreto.on_content_browse";
    public static final String ON_SET_VOLUME = "com.welreto.on_set_volume";
    public static final String ON_SET_MEDIA_CURSOR_POSITION_ACTION = "com.welreto.on_set_media_cursor_position";
    public static final String ON_GET_VOLUME = "com.welreto.on_get_volume";

    public static final String ON_GET_TRANSPORT_STATE = "com.welreto.on_get_transport_state";
    public static final String HANDLE_NO_CONNECTION_ACTION = "com.welreto.handle_no_connection";
    public static final String SHOW_MAIN_ACTIVITY_ACTION = "com.welreto.show_main_activity";
    public static final String SHOW_SPLASH_ACTIVITY_ACTION = "com.welreto.show_splash_activity";
    /**
     * The value reads show_dialog. Receivers match on that literal, not on the field name.
     */
    public static final String DISMISS_DIALOG_ACTION = "com.welreto.show_dialog";

    // ---------- INTENT TAGS --------------------------

    public static final String IS_ERROR_INTENT = "com.welreto.is_error";
    public static final String IS_SELECTED_FROM_LIST_INTENT = "com.welreto.is_selected_from_list";
    public static final String IS_BIT_PLAY_LIST_INTENT = "com.welreto.is_bit_play_list";
    public static final String CURRENT_ITEM_POSITION_INTENT = "com.welreto.current_item_position";
    public static final String CONTENT_ITEMS_INTENT = "com.welreto.content_items";
    public static final String TRANSPORT_STATE_INTENT = "com.welreto.transport_state";
    public static final String VOLUME_VALUE_INTENT = "com.welreto.volume_value";
    /**
     * Unlike the extra keys above, these two keys have no package prefix.
     */
    public static final String DIALOG_TEXT_TAG = "DIALOG_TEXT_TAG";
    public static final String SHOW_DIALOG_KEY = "SHOW_DIALOG_KEY";

    // ---------- NOTIFICATION TAGS --------------------
    public static final String PLAY_PAUSE_NOTIFICATION_BAR_TAG = "PLAY_PAUSE_NOTIFICATION_BAR_TAG";
    public static final String PREVIOUS_NOTIFICATION_BAR_TAG = "PREVIOUS_NOTIFICATION_BAR_TAG";
    public static final String NEXT_NOTIFICATION_BAR_TAG = "NEXT_NOTIFICATION_BAR_TAG";
}
