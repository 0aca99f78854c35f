/*
 * Extends NanoHTTPD, and the constructor starts it listening straight away. Each request goes
 * through serve. findNode maps the path to an item node of ContentTree, and the node's local file
 * is streamed with a MIME type taken from the item's first resource. Missing nodes or files give
 * 404, and read errors give 500.
 */
package com.welreto.dlna.dms;

import com.welreto.constants.AppConstants;
import com.welreto.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

/**
 * Serves the files of ContentTree's items to the renderer: "/audio-item-N" and "/video-item-N"
 * by node id, images by their file path (the URL is the server address followed by the path).
 * Anything that is not an item of the tree gets 404.
 */
public class HttpServer extends NanoHTTPD {

    private static final String TAG = AppConstants.APP_TAG + HttpServer.class.getSimpleName();
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Starts listening on all interfaces at once, on daemon threads.
     */
    public HttpServer(int port) throws IOException {
        super(port);
        // Passing true makes the server threads daemons, so they never keep the process alive;
        // SOCKET_READ_TIMEOUT bounds idle reads.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        Log.d(TAG, "HttpServer started on port " + getListeningPort());
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop() called");
        super.stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        ContentNode node = findNode(uri);
        // findNode only returns nodes with a non-null file path, so this File is always built from
        // a real path.
        File file = (node == null) ? null : new File(node.getFilePath());
        // A node whose file was deleted, or whose path is a directory, also gets 404.
        if (file == null || !file.isFile()) {
            Log.e(TAG, "serve() - not found: " + uri);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            // Sent with a fixed length, so the Content-Length is the file size read here. An
            // unopenable file throws FileNotFoundException, which the catch below handles.
            return newFixedLengthResponse(Response.Status.OK, getMimeType(node.getItem()), new FileInputStream(file), file.length());
        } catch (IOException e) {
            Log.e(TAG, "serve() - cannot read " + file + ": " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read file");
        }
    }

    /**
     * The item node named by the request path: first as a node id ("/audio-item-N"), then as a
     * file path ("//storage/.../x.jpg"). Null when the tree holds no such item.
     */
    private static ContentNode findNode(String uri) {
        if (uri == null) {
            return null;
        }
        // Only one slash is removed. "/audio-item-3" becomes "audio-item-3", while
        // "//storage/x.jpg" becomes "/storage/x.jpg", whose remaining slash the file-path lookup
        // ignores.
        String name = uri.startsWith("/") ? uri.substring(1) : uri;
        ContentNode node = ContentTree.getNode(name);
        // A container id, or an unknown name, falls back to the file-path lookup.
        if (node == null || !node.isItem()) {
            node = ContentTree.getNodeByFilePath(name);
        }
        return (node != null && node.isItem() && node.getFilePath() != null) ? node : null;
    }

    /**
     * The content format of the item's first resource, e.g. "audio/mpeg".
     */
    private static String getMimeType(Item item) {
        Res res = (item == null) ? null : item.getFirstResource();
        if (res != null && res.getProtocolInfo() != null) {
            String format = res.getProtocolInfo().getContentFormat();
            // Requiring a slash rules out wildcard or malformed formats such as "*", which then
            // fall back to octet-stream.
            if (format != null && format.contains("/")) {
                return format;
            }
        }
        return DEFAULT_MIME_TYPE;
    }
}
