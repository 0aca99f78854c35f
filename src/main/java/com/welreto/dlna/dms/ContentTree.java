/*
 * Keeps a static registry in two maps. addNode writes to contentMap and, for items with a file, to
 * filePathMap; the getters only read. The root container is created when the class loads and is
 * registered under "0". Nothing is ever removed, and replacing an item that had another path
 * leaves the old path entry in filePathMap.
 */
package com.welreto.dlna.dms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

/**
 * Process-wide content of the phone's MediaServer, keyed by object id. PhoneContentFragment fills
 * it on the main thread; ContentDirectoryService and HttpServer read it from their own threads,
 * hence the concurrent maps.
 */
public class ContentTree {

    private static final String ROOT_ID = "0";

    private static final Map<String, ContentNode> contentMap = new ConcurrentHashMap<>();
    // Item nodes by file path without leading slashes, for the image URLs built from the path.
    private static final Map<String, ContentNode> filePathMap = new ConcurrentHashMap<>();

    /**
     * Declared after contentMap on purpose. Static fields initialise in order, so createRootNode
     * needs the map to exist already.
     */
    private static final ContentNode rootNode = createRootNode();

    /**
     * The class only has static members and is never instantiated.
     */
    private ContentTree() {
    }

    private static ContentNode createRootNode() {
        // The child count starts at 0; PhoneContentFragment raises it for each container it adds.
        Container root = new Container(ROOT_ID,
                "-1",
                "Root",
                "GNaP MediaServer",
                new DIDLObject.Class("object.container"),
                0);
        root.setRestricted(true);
        root.setWriteStatus(WriteStatus.NOT_WRITABLE);
        ContentNode node = new ContentNode(ROOT_ID, root);
        contentMap.put(ROOT_ID, node);
        return node;
    }

    /**
     * The root container "0". Never null.
     */
    public static ContentNode getRootNode() {
        return rootNode;
    }

    /**
     * Returns the node with this id, or null when there is none.
     */
    public static ContentNode getNode(String id) {
        // ConcurrentHashMap rejects null keys, hence the explicit null check.
        return id == null ? null : contentMap.get(id);
    }

    /**
     * Returns the item node whose file has this path, or null. Leading slashes are ignored on
     * both sides.
     */
    public static ContentNode getNodeByFilePath(String filePath) {
        // For example, "/storage/x.jpg" and "storage/x.jpg" find the same node.
        return filePath == null ? null : filePathMap.get(stripLeadingSlashes(filePath));
    }

    /**
     * Adds or replaces the node with this id.
     */
    public static void addNode(String id, ContentNode node) {
        // A null id or node is ignored silently rather than rejected.
        if (id == null || node == null) {
            return;
        }
        contentMap.put(id, node);
        if (node.isItem() && node.getFilePath() != null) {
            // Stored without leading slashes. For example, "//sdcard/a.jpg" is keyed as
            // "sdcard/a.jpg".
            filePathMap.put(stripLeadingSlashes(node.getFilePath()), node);
        }
    }

    private static String stripLeadingSlashes(String path) {
        int i = 0;
        // For example, "//a/b" stops at i 2 and gives "a/b"; a path of only slashes gives "".
        while (i < path.length() && path.charAt(i) == '/') {
            i++;
        }
        return path.substring(i);
    }
}
