/*
 * Browses the direct children of one ContentDirectory container and hands the result to an
 * IMediaBrowseUpdate listener as ContentItem objects. Containers are listed before items, and
 * items whose type or subtype is not valid are left out. Every outcome reaches the listener
 * through sendItems exactly once: the full list with the error flag false, or an empty list with
 * it true when the DIDL is missing, building the list throws, or the action fails. The listener
 * also gets back the container id and bit-play flag given at construction, so it can tell which
 * request a result answers.
 */
package com.welreto.dlna.dms;

import com.welreto.dlna.dmc.interfaces.IMediaBrowseUpdate;
import com.welreto.dlna.dmp.ContentItem;
import com.welreto.utils.MediaType;

import java.util.ArrayList;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

@SuppressWarnings("rawtypes")
public class ContentBrowseActionCallback extends Browse {
    private static final String SORT_BY_TITLE = "dc:title";
    private static final String FILTER = "*";

    private IMediaBrowseUpdate mediaBrowseListener;

    private String containerId;
    private boolean isBitPlay = false;

    public ContentBrowseActionCallback(Service service, String containerId, boolean isBitPlay, IMediaBrowseUpdate listener) {
        // Requests direct children with all properties ("*"), starting at index 0, sorted
        // ascending by dc:title on the server.
        super(service, containerId, BrowseFlag.DIRECT_CHILDREN, FILTER, 0, null, new SortCriterion(true, SORT_BY_TITLE));

        this.isBitPlay = isBitPlay;
        mediaBrowseListener = listener;
        this.containerId = containerId;
    }

    @Override
    public void received(ActionInvocation actionInvocation, DIDLContent didl) {
        ArrayList<ContentItem> items = new ArrayList<>();

        // A null DIDL or a null container or item list counts as an error, and the listener gets
        // an empty list.
        if ((didl == null) || (didl.getContainers() == null) || (didl.getItems() == null)) {
            sendItems(true, items);
        } else {
            try {
                // Containers are added before any item, so folders always precede files in the
                // delivered list, whatever the server's title order.
                for (Container container : didl.getContainers()) {
                    items.add(new ContentItem(container));
                }

                for (Item item : didl.getItems()) {
                    ContentItem ci = new ContentItem(item);

                    // Unplayable items are dropped silently; this doesn't mark the result as an
                    // error.
                    if(ci.getMediaType() == MediaType.INVALID || !ci.getMediaSubtype().isValidMediaSubtype()){
                        continue;
                    }

                    items.add(ci);
                }

            } catch (Exception ex) {
                // On any exception the partial list is dropped, and the invocation is marked
                // ACTION_FAILED with the cause attached. failure sends the empty error list.
                actionInvocation.setFailure(new ActionException(
                        ErrorCode.ACTION_FAILED,
                        "Can't create list of children: " + ex,
                        ex
                ));

                failure(actionInvocation, null);

                // Returning here stops the success path below from also calling the listener.
                return;
            }

            sendItems(false, items);
        }
    }

    /**
     * Status changes are ignored; the listener hears only the final result.
     */
    @Override
    public void updateStatus(Status status) {

    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {
        sendItems(true, new ArrayList<ContentItem>());
    }

    /**
     * With no listener the result is discarded.
     */
    private void sendItems(boolean isError, ArrayList<ContentItem> items){
        if (mediaBrowseListener != null){
            mediaBrowseListener.onMediaBrowseUpdate(items, isBitPlay, isError, containerId);
        }
    }
}
