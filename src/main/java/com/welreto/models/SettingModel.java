/*
 * Builds a single label setting as a JSON body. toJson uses Gson's @SerializedName names to
 * produce {"setting":{"label_id":…,"label_value":…}} and returns the bytes in the platform default
 * charset.
 */
package com.welreto.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SettingModel {

    private static class Setting {
        @SerializedName("label_id")
        private String lableId;

        @SerializedName("label_value")
        private String lableValue;

        public Setting(String lableId, String lableValue) {
            this.lableId = lableId;
            this.lableValue = lableValue;
        }

        public String getLableId() {
            return lableId;
        }

        public void setLableId(String lableId) {
            this.lableId = lableId;
        }

        public String getLableValue() {
            return lableValue;
        }

        public void setLableValue(String lableValue) {
            this.lableValue = lableValue;
        }
    }

    private Setting setting;

    public SettingModel(String lableId, String lableValue) {
        this.setting = new Setting(lableId, lableValue);
    }

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    /**
     * By default Gson leaves out null fields, so a null label value yields only
     * {"setting":{"label_id":"x"}}.
     */
    public byte[] toJson() {
        Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }
}
