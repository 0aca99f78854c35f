/*
 * Shows the entries of one DLNA folder in a RecyclerView, for either the phone's library or the
 * BitPlay side as picked by isPhone, and turns row taps into calls on DMCControlService. The
 * folder depth is read live from the service's selected-container list through getFolderCounter.
 * When that list holds more than one id, an extra "..." row sits at position 0 and every other row
 * maps to contentItems at position minus one. Tapping "..." goes up a folder, tapping a container
 * browses into it by id, and tapping a media item builds a CurrentMedia and hands it to
 * setURIMedia. Until setDmcControlService is called there is no row offset and no browse or play.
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
import com.welreto.dlna.dmc.DMCControlService;
import com.welreto.dlna.dmc.GenerateXml;
import com.welreto.dlna.dmp.ContentItem;
import com.welreto.models.CurrentMedia;
import com.welreto.utils.Log;
import com.welreto.utils.MediaSubtype;
import com.welreto.utils.MediaType;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {

    private static final String TAG = AppConstants.APP_TAG + ContentAdapter.class.getSimpleName();
    /**
     * True selects the phone's container list and browse call; false selects the BitPlay ones and
     * is passed on, negated, as the isBitPlay flag.
     */
    private boolean isPhone = true;
    private ArrayList<ContentItem> contentItems;

    /**
     * Decoded once in the constructor and shared by every row as the type placeholder, so binding
     * never decodes a bitmap.
     */
    private Bitmap imageIcon, videoIcon, audioIcon, folderIcon;

    /**
     * Stays null until setDmcControlService is called; while null, getFolderCounter returns 0 and
     * taps can neither browse nor play.
     */
    private DMCControlService dmcControlService;


    public ContentAdapter(boolean isPhone) {
        this.isPhone = isPhone;
        contentItems = new ArrayList<ContentItem>();

        imageIcon = BitmapFactory.decodeResource(WelreTo.getAppContext().getResources(), R.drawable.icon_file_image);
        videoIcon = BitmapFactory.decodeResource(WelreTo.getAppContext().getResources(), R.drawable.icon_file_video);
        audioIcon = BitmapFactory.decodeResource(WelreTo.getAppContext().getResources(), R.drawable.icon_file_music);
        folderIcon = BitmapFactory.decodeResource(WelreTo.getAppContext().getResources(), R.drawable.icon_folder);
    }

    public void setDmcControlService(DMCControlService dmcControlService) {
        this.dmcControlService = dmcControlService;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * don't show until this is called again; null just empties the list. Either way the whole list
     * is redrawn.
     */
    public void setContentItems(ArrayList<ContentItem> contentItems) {
        this.contentItems.clear();

        if (contentItems == null) {
            notifyDataSetChanged();
            return;
        }

        this.contentItems.addAll(contentItems);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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

        private ContentItem getItem(int position) {
            ContentItem item = null;
            if (position > 0 && position < contentItems.size()) {
                item = contentItems.get(position);
                if (item == null || item.isContainer()) {
                    return null;
                }
            }

            return item;
        }

        @Override
        public void onClick(View v) {

            int currPosition;

            // getFolderCounter is 0 without a service, so this branch only runs when
            // dmcControlService is set. upFolder gets the same BitPlay flag that playItem
            // receives.
            if (getFolderCounter() > 1 && getLayoutPosition() == 0) {

                dmcControlService.upFolder(!isPhone);

            } else {

                // Undoes the "..." row offset: with a counter of 3, layout position 2 reads
                // contentItems index 1; with a counter of 1 there is no extra row and position 2
                // reads index 2.
                if (getFolderCounter() > 1)
                    currPosition = getLayoutPosition() - 1;
                else
                    currPosition = getLayoutPosition();

                ContentItem contentItem = contentItems.get(currPosition);
                if (contentItem != null && contentItem.isContainer()) {
                    if (dmcControlService == null) {
                        Log.e(TAG, "onClick: folder; dmcControlService = [null]");
                    } else {
                        if (isPhone)
                            dmcControlService.browsePhoneFolderContent(contentItem.getContainer().getId());
                        else
                            dmcControlService.browseBitPlayFolderContent(contentItem.getContainer().getId());
                    }

                } else if (contentItem != null && contentItem.getItem() != null) {

                    MediaType mediaType = contentItem.getMediaType();
                    MediaSubtype mediaSubtype = contentItem.getMediaSubtype();

                    // currPosition is the index in contentItems, without the "..." row, and is
                    // what setURIMedia receives.
                    playItem(contentItem, mediaType, mediaSubtype, currPosition, !isPhone);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Must use the same offset rule as onClick and getItemCount, otherwise rows and taps would
        // point at different entries.
        if (getFolderCounter() > 1 && position == 0) {

            holder.fileTv.setText("...");

            // Passing a null URI to Universal Image Loader drops the view's earlier load request,
            // so a recycled row can't later receive a picture meant for another entry; the fixed
            // icon is set afterwards.
            ImageLoader.getInstance().displayImage(null, holder.fileIv);
            holder.fileIv.setImageResource(R.drawable.icon_folder);//reset

        } else {

            // Same reset for ordinary rows: clear any pending load and blank the image before the
            // type icon is chosen.
            ImageLoader.getInstance().displayImage(null, holder.fileIv);
            holder.fileIv.setImageResource(android.R.color.transparent);//reset

            int currPosition;
            if (getFolderCounter() <= 1)
                currPosition = position;
            else
                currPosition = position - 1;

            ContentItem contentItem = contentItems.get(currPosition);
            holder.fileTv.setText(contentItem.toString());

            if (!contentItem.isContainer()) {

                MediaType mediaType = contentItem.getMediaType();

                // Image entries show the image icon at once and then load the first resource's URL
                // over it; video and music keep their icon, and any other type stays transparent.
                if (MediaType.IMAGE.equals(mediaType)) {
                    holder.fileIv.setImageBitmap(imageIcon);
                    String imageUrl = contentItem.getItem().getFirstResource().getValue();
                    if (imageUrl != null) {
                        if (getFolderCounter() <= 1 || position != 0)
                            ImageLoader.getInstance().displayImage(imageUrl, holder.fileIv);
                    }
                } else if (MediaType.VIDEO.equals(mediaType)) {
                    holder.fileIv.setImageBitmap(videoIcon);
                } else if (MediaType.MUSIC.equals(mediaType)) {
                    holder.fileIv.setImageBitmap(audioIcon);
                }
            } else {
                holder.fileIv.setImageBitmap(folderIcon);
            }
        }
    }

    /**
     * Counts the ids in the service's selected-container list for the side picked by isPhone, or 0
     * with no service or no list. A count of 0 or 1 means no "..." row; anything above 1 adds one.
     */
    private int getFolderCounter() {
        int folderCounter = 0;
        if (dmcControlService != null) {
            if (isPhone) {
                ArrayList<String> phoneContainerSelectedList = dmcControlService.getPhoneContainerSelectedList();
                if (phoneContainerSelectedList != null) {
                    folderCounter = phoneContainerSelectedList.size();
                }
            } else {
                ArrayList<String> bitPlayContainerSelectedList = dmcControlService.getBitPlayContainerSelectedList();
                if (bitPlayContainerSelectedList != null) {
                    folderCounter = bitPlayContainerSelectedList.size();
                }
            }
        }
        return folderCounter;
    }

    /**
     * Builds the play request from the item's first resource URL and the XML from GenerateXml. Any
     * exception while building or sending is only logged at debug level, so nothing plays and the
     * caller isn't told. Does nothing without a service.
     */
    private void playItem(ContentItem contentItem, MediaType mediaType, MediaSubtype mediaSubtype, int currPosition, boolean isBitPlay) {

        if (dmcControlService != null) {

            try {
                //generate xml and send play action
                CurrentMedia currentMedia = new CurrentMedia(
                        contentItem.getItem().getFirstResource().getValue(),
                        new GenerateXml().generate(contentItem),
                        mediaType,
                        mediaSubtype
                );

                dmcControlService.setURIMedia(currentMedia, currPosition, isBitPlay);

            } catch (Exception e) {
                Log.d(TAG, "Couldn't generate XML for file");
            }
        }
    }


    @Override
    public int getItemCount() {

        if (contentItems == null)
            return 0;

        // Entries plus one for the "..." row when the counter is above 1; for example 5 entries at
        // a counter of 2 give 6 rows.
        return contentItems.size() + (getFolderCounter() <= 1 ? 0 : 1);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_file_element, parent, false);

        return new ViewHolder(v);
    }
}
