/*
 * Reads and writes the app's saved settings in one private SharedPreferences file, each setting
 * under its own AppConstants key, through a single instance from getInstance. Getters look the
 * file up afresh and return a default when the key is absent. Setters write one key and commit at
 * once, so the value is on disk when the call returns. setContext must be called first, because
 * every preference access goes through the stored context.
 */
package com.welreto.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.welreto.WelreTo;
import com.welreto.R;
import com.welreto.constants.AppConstants;

public class SettingsManager {
    private static SettingsManager current = null;
    /**
     * Static, so it is shared by the single instance; getSharedPreferences dereferences it, so a
     * null context there throws NullPointerException.
     */
    private static Context context;
    /**
     * Every setter replaces this with a fresh editor, so it carries nothing from one call to the
     * next.
     */
    private static SharedPreferences.Editor settingEdit;

    private SettingsManager() {
    }

    public static synchronized SettingsManager getInstance() {
        if (current == null) {
            current = new SettingsManager();
        }
        return current;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        SettingsManager.context = context;
    }

    /**
     * Looks up the file named by AppConstants.SETTINGS_PREFERENCES on every call instead of
     * caching it.
     */
    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(AppConstants.SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void clearPreferences() {
        SharedPreferences settingsPreferences = getSharedPreferences();
        // commit writes synchronously, and afterwards every getter returns its default: getVolume
        // gives 75 and getPhoneHostName gives an empty string.
        settingsPreferences.edit().clear().commit();
    }

    public String getPhoneHostName() {
        SharedPreferences settingsPref = getSharedPreferences();
        // Returns an empty string when nothing is stored, as do the address getters below.
        return settingsPref.getString(AppConstants.PHONE_HOST_NAME_KEY, "");
    }

    public void setPhoneHostName(String hostName) {
        SharedPreferences settingsPref = getSharedPreferences();
        settingEdit = settingsPref.edit();
        settingEdit.putString(AppConstants.PHONE_HOST_NAME_KEY, hostName);
        // commit finishes the write before returning and returns a success flag that is ignored
        // here; every setter below follows the same pattern.
        settingEdit.commit();
    }


    public String getPhoneHostAddress() {
        SharedPreferences settingsPref = getSharedPreferences();
        return settingsPref.getString(AppConstants.PHONE_HOST_ADDRESS_KEY, "");
    }

    public void setPhoneHostAddress(String hostAddress) {
        SharedPreferences settingsPref = getSharedPreferences();
        settingEdit = settingsPref.edit();
        settingEdit.putString(AppConstants.PHONE_HOST_ADDRESS_KEY, hostAddress);
        settingEdit.commit();
    }


    public String getAudisonIpAddress() {
        SharedPreferences settingsPref = getSharedPreferences();
        return settingsPref.getString(AppConstants.AUDISON_ADDRESS_KEY, "");
    }

    public void setAudisonIpAddress(String hostAddress) {
        SharedPreferences settingsPref = getSharedPreferences();
        settingEdit = settingsPref.edit();
        settingEdit.putString(AppConstants.AUDISON_ADDRESS_KEY, hostAddress);
        settingEdit.commit();
    }

    public String getDeviceName() {
        SharedPreferences settingsPref = getSharedPreferences();
        // The default string is loaded through WelreTo.getAppContext(), not through the context
        // passed to setContext.
        return settingsPref.getString(AppConstants.DEVICE_NAME_KEY, WelreTo.getAppContext().getString(R.string.local_device_name));
    }

    public void setDeviceName(String deviceName) {
        SharedPreferences settingsPref = getSharedPreferences();
        settingEdit = settingsPref.edit();
        settingEdit.putString(AppConstants.DEVICE_NAME_KEY, deviceName);
        settingEdit.commit();
    }

    public int getVolume() {
        SharedPreferences settingsPref = getSharedPreferences();
        // Falls back to 75 when no volume was saved or after clearPreferences.
        return settingsPref.getInt(AppConstants.VOLUME_KEY, 75);
    }

    public void setVolume(int volume) {
        SharedPreferences settingsPref = getSharedPreferences();
        settingEdit = settingsPref.edit();
        settingEdit.putInt(AppConstants.VOLUME_KEY, volume);
        settingEdit.commit();
    }


    public boolean getHttpStatus() {
        SharedPreferences settingsPref = getSharedPreferences();
        // Returns false until setHttpStatus stores a value.
        return settingsPref.getBoolean(AppConstants.HTTP_STATUS_KEY, false);
    }

    public void setHttpStatus(boolean httpStatus) {
        SharedPreferences settingsPref = getSharedPreferences();
        settingEdit = settingsPref.edit();
        settingEdit.putBoolean(AppConstants.HTTP_STATUS_KEY, httpStatus);
        settingEdit.commit();
    }

    public boolean getFirmwareMessageDismissed() {
        SharedPreferences settingsPref = getSharedPreferences();
        // Returns false, meaning not dismissed, until setFirmwareMessageDismissed(true) has been
        // committed.
        return settingsPref.getBoolean(AppConstants.FIRMWARE_MESSAGE_STATUS_KEY, false);
    }

    public void setFirmwareMessageDismissed(boolean isMessageDismissed) {
        SharedPreferences settingsPref = getSharedPreferences();
        settingEdit = settingsPref.edit();
        settingEdit.putBoolean(AppConstants.FIRMWARE_MESSAGE_STATUS_KEY, isMessageDismissed);
        settingEdit.commit();
    }


}
