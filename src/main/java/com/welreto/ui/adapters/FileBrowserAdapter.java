/*
 * Lists files and folders from a FilesModel response, showing a folder icon for folder entries and
 * a music icon for all others. When folderCounter is nonzero an extra "..." row is placed at
 * position 0 and every later row maps to alFiles at position minus one; getFileByPosition,
 * onBindViewHolder and getItemCount all apply that offset. Taps are handed unchanged, with the
 * row's view, to the listener given to the constructor.
 */
package com.welreto.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreto.WelreTo;
import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.models.responses.FilesModel;

import java.util.ArrayList;
import java.util.Collections;

public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.ViewHolder> {

    /**
     * Receives every row tap, including taps on the "..." row; when it is null, taps do nothing.
     */
    private View.OnClickListener onClickListener;

    private Bitmap audioIcon, folderIcon;

    private ArrayList<FilesModel.File> alFiles;
    private int folderCounter = 0;


    public FileBrowserAdapter(View.OnClickListener onItemClick) {
        alFiles = new ArrayList<FilesModel.File>();
        this.onClickListener = onItemClick;

        audioIcon = BitmapFactory.decodeResource(WelreTo.getAppContext().getResources(), R.drawable.icon_file_music);
        folderIcon = BitmapFactory.decodeResource(WelreTo.getAppContext().getResources(), R.drawable.icon_folder);
    }

    /**
     * Replaces the list with a copy of the given one and drops null entries before redrawing; a
     * null argument makes addAll throw NullPointerException.
     */
    public void addFiles(ArrayList<FilesModel.File> alFiles) {

        if (this.alFiles == null) {
            this.alFiles = new ArrayList<FilesModel.File>();
        }

        this.alFiles.clear();
        this.alFiles.addAll(alFiles);

        this.alFiles.removeAll(Collections.singleton(null));

        notifyDataSetChanged();
    }

    /**
     * Maps an adapter position back to alFiles. With a nonzero folderCounter, position 0 (the
     * "..." row) becomes -1 and returns null, and position 3 returns index 2; out-of-range
     * positions also return null.
     */
    public FilesModel.File getFileByPosition(int position) {
        if (folderCounter != 0)
            position--;

        if (alFiles == null || position < 0 || position >= alFiles.size())
            return null;

        return alFiles.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private FilesModel.File file;

        private View fileView;
        private ImageView fileIv;
        private TextView fileTv;

        public ViewHolder(View itemView) {
            super(itemView);
            fileView = itemView;
            fileIv = (ImageView) itemView.findViewById(R.id.file_element_image_view);
            fileTv = (TextView) itemView.findViewById(R.id.file_element_text_view);

            fileView.setOnClickListener(this);
        }

        private FilesModel.File getFile() {
            return file;
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        }

        public void bindViews(FilesModel.File file, int position) {
            this.file = file;
            if (file == null) {
                alFiles.remove(position);//there was null object,remove it
            } else {
                // Only an exact FOLDER_TYPE match gets the folder icon; every other type is shown
                // as audio.
                if (file.getType() == AppConstants.FOLDER_TYPE) {
                    fileIv.setImageBitmap(folderIcon);
                } else {
                    fileIv.setImageBitmap(audioIcon);
                }
                fileTv.setText(file.getName());
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_file_browser_element, parent, false);

        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (folderCounter > 0 && position == 0) {
            holder.fileTv.setText("...");
            holder.fileIv.setImageBitmap(folderIcon);

        } else {
            // Same offset as getFileByPosition, so bindViews receives the alFiles index, not the
            // adapter position.
            if (folderCounter != 0) {
                position--;
            }
            holder.bindViews(alFiles.get(position), position);
        }
    }

    @Override
    public int getItemCount() {

        if (alFiles == null)
            return 0;

        return alFiles.size() + (folderCounter == 0 ? 0 : 1);
    }

    /**
     * Doesn't notify the adapter, so the "..." row and the shifted rows show only after the next
     * refresh, such as a call to addFiles.
     */
    public void setFolderCounter(int folderCounter) {
        this.folderCounter = folderCounter;
    }

    public int getFolderCounter() {
        return folderCounter;
    }
}
