/*
 * Builds the rename body {"rename":{"file":…,"newFile":…}}, with keys taken straight from the
 * field names because no @SerializedName is set. By default Gson omits a key whose value is null.
 */
package com.welreto.models.requests;

import com.google.gson.Gson;

public class RenameFilesRequestModel {
    private class RenameFilesModel {

        private String file;
        private String newFile;

        public RenameFilesModel(String file, String newFile) {
            this.file = file;
            this.newFile = newFile;
        }

    }

    private RenameFilesModel rename;

    public RenameFilesRequestModel(String file, String newFile) {
        this.rename = new RenameFilesModel(file, newFile);
    }

    public byte[] toJson() {
        Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }
}
