/*
 * Sends a list of paths as {"delete":[…]}; the constructor copies the caller's list, so later
 * edits to it are not sent.
 */
package com.welreto.models.requests;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DeleteFilesRequestModel {

    private ArrayList<String> delete = new ArrayList<String>();

    public DeleteFilesRequestModel(ArrayList<String> delete) {
        this.delete.clear();
        this.delete.addAll(delete);
    }

    public byte[] toJson() {
        Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }

}
