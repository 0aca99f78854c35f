/*
 * Wraps one path as the JSON body {"list":path}; Gson drops the key when path is null.
 */
package com.welreto.models.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GetFilesRequestModel {
    @SerializedName("list")
    private String path;

    public GetFilesRequestModel(String path) {
        this.path = path;
    }

    public byte[] toJson() {
        Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }
}
