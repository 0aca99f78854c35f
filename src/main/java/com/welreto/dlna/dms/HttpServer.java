package com.welreto.dlna.dms;

import com.welreto.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

/**
 * Serves the files of ContentTree's items to the renderer: "/audio-item-N" and "/video-item-N"
 * by node id, images by their file path (the URL is the server address followed by the path).
 * Anything that is not an item of the tree gets 404. Single byte ranges are honoured, so the
 * renderer can seek.
 */
public class HttpServer extends NanoHTTPD {

    private static final String TAG = "WelreTo_" + HttpServer.class.getSimpleName();
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Starts listening on all interfaces at once, on daemon threads.
     */
    public HttpServer(int port) throws IOException {
        super(port);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        Log.d(TAG, "HttpServer started on port " + port);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop() called");
        super.stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        if (method != Method.GET && method != Method.HEAD) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed");
        }

        String uri = session.getUri();
        ContentNode node = findNode(uri);
        File file = (node == null) ? null : new File(node.getFilePath());
        if (file == null || !file.isFile() || !file.canRead()) {
            Log.e(TAG, "serve() - not found: " + uri);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }

        String mimeType = getMimeType(node.getItem());
        long length = file.length();

        try {
            Response response;
            long[] range = parseRange(session.getHeaders().get("range"), length);
            if (range == null) {
                response = newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), length);
            } else if (range.length == 0) {
                response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
            } else {
                long start = range[0];
                long end = range[1];
                InputStream in = new FileInputStream(file);
                try {
                    skipFully(in, start);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, in, end - start + 1);
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            response.addHeader("Accept-Ranges", "bytes");
            // DLNA renderers ask for a transfer mode; echo the one asked for.
            String transferMode = session.getHeaders().get("transfermode.dlna.org");
            if (transferMode != null) {
                response.addHeader("transferMode.dlna.org", transferMode);
            }
            return response;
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
        String name = uri.startsWith("/") ? uri.substring(1) : uri;
        ContentNode node = ContentTree.getNode(name);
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
            if (format != null && format.contains("/")) {
                return format;
            }
        }
        return DEFAULT_MIME_TYPE;
    }

    /**
     * Parses "bytes=a-b", "bytes=a-" or "bytes=-n". Returns null to send the whole file (no or
     * unsupported header), an empty array when the range lies outside the file, else {start, end}.
     */
    private static long[] parseRange(String header, long length) {
        if (header == null || !header.trim().startsWith("bytes=") || header.contains(",")) {
            return null;
        }
        String spec = header.trim().substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            long start;
            long end;
            if (first.isEmpty()) {
                // Suffix range: the last n bytes.
                long n = Long.parseLong(last);
                if (n <= 0) {
                    return new long[0];
                }
                start = Math.max(length - n, 0);
                end = length - 1;
            } else {
                start = Long.parseLong(first);
                end = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
            }
            if (start >= length || start > end) {
                return new long[0];
            }
            return new long[]{start, end};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                throw new IOException("Cannot skip to range start");
            }
            count -= skipped;
        }
    }
}
