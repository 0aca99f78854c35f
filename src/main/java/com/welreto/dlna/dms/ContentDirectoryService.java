/*
 * Answers Browse requests for the phone's shared media from ContentTree. browse looks up the node
 * by id. It returns either that node's own metadata or a sorted, paged slice of its children as
 * DIDL-Lite. getChildren merges child containers and items by id, and withChildCount corrects
 * childCount on copies. Browse runs on jUPnP's threads while the tree can still grow, so the child
 * lists are read from copies. Apart from a missing flag or unknown id, every failure is reported
 * as CANNOT_PROCESS.
 */
package com.welreto.dlna.dms;

import com.welreto.constants.AppConstants;
import com.welreto.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * ContentDirectory of the phone's MediaServer. MediaServer binds it through
 * DefaultServiceManager, which creates it with the public no-argument constructor. Browse answers
 * come from ContentTree.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {

    private static final String TAG = AppConstants.APP_TAG + ContentDirectoryService.class.getSimpleName();
    private static final String SORT_BY_TITLE = "dc:title";

    public ContentDirectoryService() {
        // No search; sorting by title only.
        super(new ArrayList<String>(), Collections.singletonList(SORT_BY_TITLE));
    }

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        Log.d(TAG, "browse() called with: objectID = [" + objectID + "], browseFlag = [" + browseFlag + "], firstResult = [" + firstResult + "], maxResults = [" + maxResults + "]");

        if (browseFlag == null) {
            throw new ContentDirectoryException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unknown BrowseFlag");
        }

        // A null or unregistered id gives NO_SUCH_OBJECT, because getNode returns null for both.
        ContentNode node = ContentTree.getNode(objectID);
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "No object with id " + objectID);
        }

        // Any failure while listing or generating XML is wrapped in a ContentDirectoryException so
        // the control point gets a UPnP error.
        try {
            DIDLContent didl = new DIDLContent();

            if (browseFlag == BrowseFlag.METADATA) {
                if (node.isItem()) {
                    didl.addItem(node.getItem());
                } else {
                    // The container is sent as a copy whose childCount matches what a
                    // DIRECT_CHILDREN browse would list.
                    didl.addContainer(withChildCount(node.getContainer()));
                }
                // A metadata browse always reports one object returned out of one.
                return new BrowseResult(new DIDLParser().generate(didl), 1, 1);
            }

            // DIRECT_CHILDREN: an item has none.
            List<DIDLObject> children = node.isItem() ? new ArrayList<DIDLObject>() : getChildren(node.getContainer());
            // Sorting happens before paging, so consecutive pages follow the sorted order.
            sort(children, orderby);

            int total = children.size();
            // firstResult is clamped into 0..total. For example, firstResult 10 with 4 children
            // gives from 4 and an empty page.
            int from = (int) Math.min(Math.max(firstResult, 0), total);
            // maxResults 0 means all remaining. For example, total 10, from 2 and maxResults 3
            // give to 5. The sum is taken in long, so a huge maxResults cannot overflow.
            int to = (maxResults <= 0) ? total : (int) Math.min(from + maxResults, total);

            for (DIDLObject child : children.subList(from, to)) {
                if (child instanceof Container) {
                    didl.addContainer(withChildCount((Container) child));
                } else {
                    // getChildren only yields Containers and Items, so this cast holds.
                    didl.addItem((Item) child);
                }
            }

            // NumberReturned is the page size and TotalMatches is the full child count. For
            // example, to 5 and from 2 report 3 of 10.
            return new BrowseResult(new DIDLParser().generate(didl), to - from, total);
        } catch (Exception e) {
            Log.e(TAG, "browse() failed: " + e);
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    /**
     * Child containers then items of a container, one entry per id. Child containers are taken
     * from ContentTree when registered there, so a container re-added under the same id is listed
     * once, as its latest instance.
     */
    private static List<DIDLObject> getChildren(Container container) {
        // Insertion order puts containers before items, and the first entry for an id wins among
        // items.
        Map<String, DIDLObject> children = new LinkedHashMap<>();

        // Copies first: the loaders may be adding to these lists on the main thread.
        for (Container child : new ArrayList<>(container.getContainers())) {
            if (child != null && child.getId() != null) {
                ContentNode childNode = ContentTree.getNode(child.getId());
                // The tree's registered instance replaces the stale child object when the node is
                // a container.
                children.put(child.getId(), (childNode != null && !childNode.isItem()) ? childNode.getContainer() : child);
            }
        }
        for (Item item : new ArrayList<>(container.getItems())) {
            // An item whose id is already taken by a container or an earlier item is skipped.
            if (item != null && item.getId() != null && !children.containsKey(item.getId())) {
                children.put(item.getId(), item);
            }
        }

        return new ArrayList<>(children.values());
    }

    /**
     * A copy of the container whose childCount is the number of children actually listed; the
     * fragment's own counter can run ahead of it when containers are refilled.
     */
    private static Container withChildCount(Container container) {
        // The copy keeps the shared container in the tree unchanged while only the reported count
        // differs.
        Container copy = new Container(container);
        // Counted with the same de-duplication as a browse. For example, two child entries with
        // one id count as 1.
        copy.setChildCount(getChildren(container).size());
        return copy;
    }

    /**
     * Stable sort by the dc:title criteria; other properties are ignored.
     */
    private static void sort(List<DIDLObject> objects, SortCriterion[] orderby) {
        if (orderby == null) {
            return;
        }
        for (final SortCriterion criterion : orderby) {
            // Only the first dc:title criterion is used; any criteria after it are never applied.
            if (criterion != null && SORT_BY_TITLE.equals(criterion.getPropertyName())) {
                Collections.sort(objects, new Comparator<DIDLObject>() {
                    @Override
                    public int compare(DIDLObject a, DIDLObject b) {
                        // A missing title sorts as the empty string, so untitled objects come
                        // first in ascending order.
                        String titleA = a.getTitle() == null ? "" : a.getTitle();
                        String titleB = b.getTitle() == null ? "" : b.getTitle();
                        int result = titleA.compareToIgnoreCase(titleB);
                        // Descending order negates the case-insensitive comparison.
                        // Collections.sort is stable, so equal titles keep the container-then-item
                        // order.
                        return criterion.isAscending() ? result : -result;
                    }
                });
                return;
            }
        }
    }
}
