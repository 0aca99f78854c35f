/*
 * Turns a parsed JSON object of file listings into a sorted list of File entries. The constructor
 * passes the Gson map to updateFiles, which reads every map value that is a list; each list
 * element is a small map whose key becomes the file name and whose value becomes the type string.
 * The list is then sorted so the highest type string comes first. getFiles returns the live list,
 * so callers see later calls to sortFiles.
 */
package com.welreto.models.responses;

import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilesModel {
    public static final String UNKNOWN_FILE = "Unknown file";

    private ArrayList<File> files;

    public FilesModel(LinkedTreeMap object) {
        this.files = new ArrayList<>();
        updateFiles(object);
    }

    private void updateFiles(final LinkedTreeMap object) {
        if (object == null) {
            return;
        }

        // Values that are not lists, such as plain strings or numbers, are skipped, and a null map
        // leaves the list empty.
        for (final Object localObject : object.values()) {
            if ((localObject != null) && (localObject instanceof ArrayList)) {

                final ArrayList<LinkedTreeMap> fileList = (ArrayList<LinkedTreeMap>) localObject;
                if (fileList == null) {
                    return;
                }

                for (int i = 0; i < fileList.size(); i++) {
                    final LinkedTreeMap linkedTreeMapFile = fileList.get(i);
                    // Only the first pair of each element is read; LinkedTreeMap keeps JSON order,
                    // so this is the first pair written. An element with no pairs throws, and a
                    // value that is not a JSON string fails the cast because Gson reads numbers as
                    // Double. Example: {"files":[{"a.mp3":"1"},{"Music":"2"}]} gives
                    // File("a.mp3","1") and File("Music","2").
                    final String key = (String) linkedTreeMapFile.keySet().toArray()[0];
                    final String value = (String) linkedTreeMapFile.values().toArray()[0];
                    files.add(new File(key, value));
                }
            }

            //noinspection unchecked
            files.removeAll(Collections.singleton(null));
            sortFiles();
        }
    }

    public void sortFiles() {
        if (files != null && files.size() > 0) {
            Collections.sort(files, new FileTypeComparator());
        }
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public class FileTypeComparator implements Comparator<File> {
        @Override
        public int compare(File left, File right) {
            // Negating compareTo sorts by type in descending string order, not numeric order: "2"
            // comes before "10" because '2' is greater than '1'.
            return -left.type.compareTo(right.type);
        }
    }

    public static class File {
        private String name;
        private String type;

        public File(final String name, final String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            // Both a null name and an empty name read as UNKNOWN_FILE.
            return TextUtils.isEmpty(name) ? UNKNOWN_FILE : name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public int getType() {
            // A missing type reads as 0, and a non-numeric one makes Integer.parseInt throw
            // NumberFormatException.
            return TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
        }

        public void setType(final String type) {
            this.type = type;
        }
    }
}
