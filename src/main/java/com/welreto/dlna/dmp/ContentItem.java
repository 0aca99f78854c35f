/*
 * Wraps one jUPnP DIDL object from a ContentDirectory browse, either a container or an item, and
 * fixes its media classification at construction. Containers are always FOLDER, while items take a
 * type and subtype pair from AppUtils.getTypeFromItem. The isContainer flag decides which typed
 * getter returns the object and which returns null. Instances cross Android component boundaries
 * as Parcelables: writeToParcel stores the DIDL object, the id and the container flag in that
 * order, and the Parcel constructor reads them back in the same order.
 */
package com.welreto.dlna.dmp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import com.welreto.constants.AppConstants;
import com.welreto.utils.AppUtils;
import com.welreto.utils.MediaSubtype;
import com.welreto.utils.MediaType;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class ContentItem implements Parcelable {
    private static final String TAG = AppConstants.APP_TAG + ContentItem.class.getSimpleName();

    private DIDLObject content;
    private String id;

    private Boolean isContainer;
    private MediaType mediaType;
    private MediaSubtype mediaSubtype;

    public ContentItem(Container container){
        content = container;
        id = container.getId();

        isContainer = true;

        // Containers get no subtype, so getMediaSubtype returns null for them.
        mediaType = MediaType.FOLDER;
    }

    public ContentItem(Item item){
        content = item;
        id = item.getId();

        isContainer = false;

        Pair<MediaType, MediaSubtype> types = AppUtils.getTypeFromItem(item);
        mediaType = types.first;
        mediaSubtype = types.second;
    }

    /**
     * Returns null for items; check isContainer before casting either way.
     */
    public Container getContainer() {
        return isContainer ? (Container) content : null;
    }

    public Item getItem() {
        return isContainer ? null : (Item) content;
    }

    public Boolean isContainer(){
        return isContainer;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public MediaSubtype getMediaSubtype() {
        return mediaSubtype;
    }
    
    /**
     * Equality depends only on the DIDL id, so two wrappers of the same server object compare
     * equal even if built from different responses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentItem that = (ContentItem) o;

        return id.equals(that.id);

    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }

    @Override
    public String toString() {
        return content.getTitle();
    }

    protected ContentItem(Parcel in) {
        content = (DIDLObject) in.readValue(DIDLObject.class.getClassLoader());
        id = in.readString();
        byte isContainerVal = in.readByte();
        // Decodes the three-state flag written below: 0x02 becomes null, 0x00 becomes false, and
        // any other byte becomes true.
        isContainer = isContainerVal == 0x02 ? null : isContainerVal != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(content);
        dest.writeString(id);
        // A Boolean can't go into writeByte directly, so null is encoded as 0x02 and true and
        // false as 0x01 and 0x00.
        if (isContainer == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isContainer ? 0x01 : 0x00));
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };
}
