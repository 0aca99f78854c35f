/*
 * Builds a move request body {"move":{"files":[…],"dst":…}} from Gson field names; toJson returns
 * its bytes in the platform default charset.
 */
package com.welreto.models.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MoveFilesRequestModel {

    private class MoveFilesModel {

        @SerializedName("files")
        private ArrayList<String> files = new ArrayList<String>();
        private String dst;

        public MoveFilesModel(String dst, ArrayList<String> files) {
            this.dst = dst;

            // The list is copied, so changes to the caller's list after construction are not sent;
            // a null list throws NullPointerException.
            this.files.clear();
            this.files.addAll(files);
        }

    }

    private MoveFilesModel move;

    public MoveFilesRequestModel(String dst, ArrayList<String> files) {
        this.move = new MoveFilesModel(dst, files);
    }

    public byte[] toJson() {
        Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }
}
