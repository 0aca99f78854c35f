/*
 * Holds one ContentTree entry of either kind, fixed by the constructor used. The container
 * constructor leaves item and filePath null. The item constructor leaves container null. isItem
 * records which kind it is, and ContentTree and HttpServer branch on it.
 */
package com.welreto.dlna.dms;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * One entry of the phone's ContentTree: either a container, or an item together with the path of
 * the local file that HttpServer serves for it.
 */
public class ContentNode {

    /**
     * Set by the constructor; ContentTree.addNode takes its key as a separate argument and does
     * not read this.
     */
    private String id;
    private Container container;
    private Item item;
    private String filePath;
    /**
     * Fixed at construction and never changes afterwards.
     */
    private boolean isItem;

    public ContentNode(String id, Container container) {
        this.id = id;
        this.container = container;
        this.isItem = false;
    }

    public ContentNode(String id, Item item, String filePath) {
        this.id = id;
        this.item = item;
        this.filePath = filePath;
        this.isItem = true;
    }

    public String getId() {
        return id;
    }

    /**
     * Null for an item node.
     */
    public Container getContainer() {
        return container;
    }

    /**
     * Null for a container node.
     */
    public Item getItem() {
        return item;
    }

    /**
     * Local path of the item's file; null for a container node.
     */
    public String getFilePath() {
        return filePath;
    }

    public boolean isItem() {
        return isItem;
    }
}
