/*
 * Builds a copy request body {"copy":{"files":[…],"dst":…}} from Gson field names; toJson returns
 * its bytes in the platform default charset.
 */
package com.welreto.models.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CopyFilesRequestModel {

    private class CopyFilesModel {

        @SerializedName("files")
        private ArrayList<String> files = new ArrayList<String>();
        private String dst;

        public CopyFilesModel(String dst, ArrayList<String> files) {
            this.dst = dst;

            // The list is copied, so changes to the caller's list after construction are not sent;
            // a null list throws NullPointerException.
            this.files.clear();
            this.files.addAll(files);
        }

    }

    private CopyFilesModel copy;

    public CopyFilesRequestModel(String dst, ArrayList<String> files) {
        this.copy = new CopyFilesModel(dst, files);
    }

    public byte[] toJson() {
        Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }
}
