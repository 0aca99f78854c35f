/*
 * Builds a small folder in the process-wide ContentTree and checks it three ways:
 * ContentDirectoryService.browse results parsed back with DIDLParser, the port MediaServer picks,
 * and what HttpServer serves by node id or file path. folder() links the folder under the root
 * container and registers every node by id, each item with the file path HttpServer reads.
 * tearDown unlinks the folder from the root. The HTTP test writes temp files whose bytes the
 * responses are compared with.
 */
package com.welreto.dlna.dms;

import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The phone's MediaServer: Browse answered from ContentTree, and HttpServer serving the files the
 * tree names. ContentTree is process-wide, so these nodes use ids of their own under the root.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    /**
     * Ascending by dc:title, so "A song" lists before "B song" even though it was added second.
     */
    private static final SortCriterion[] BY_TITLE = {new SortCriterion(true, "dc:title")};
    private Container folder;

    /** The tree outlives the test: its folder leaves the root again. */
    @After
    public void tearDown() {
        // Only the container leaves the root's list; the nodes registered with addNode are not
        // removed here.
        ContentTree.getRootNode().getContainer().getContainers().remove(folder);
    }

    /** A folder "Test" under the root with songs "B song" and "A song", and an image. */
    private void folder(File song, File image) {
        // Parent id "0" belongs to the root, the same id browse is given for the root below.
        folder = new Container("test", "0", "Test", "me", new DIDLObject.Class("object.container"), 0);
        ContentTree.getRootNode().getContainer().addContainer(folder);
        ContentTree.addNode("test", new ContentNode("test", folder));
        for (String title : new String[]{"B song", "A song"}) {
            // The ids test-B and test-A come from the first letters of the titles.
            String id = "test-" + title.charAt(0);
            MusicTrack track = new MusicTrack(id, "test", title, "Artist", "Album", "Artist",
                    new Res(new MimeType("audio", "wav"), song.length(), "http://phone/" + id));
            folder.addItem(track);
            // The node keeps the file path that HttpServer reads the bytes from; the resource URL
            // names only the id.
            ContentTree.addNode(id, new ContentNode(id, track, song.getPath()));
        }
        ImageItem picture = new ImageItem("test-P", "test", "Picture", "me",
                new Res(new MimeType("image", "png"), image.length(), "http://phone" + image.getPath()));
        folder.addItem(picture);
        ContentTree.addNode("test-P", new ContentNode("test-P", picture, image.getPath()));
    }

    private static DIDLContent parse(BrowseResult result) throws Exception {
        return new DIDLParser().parse(result.getResult());
    }

    /**
     * Containers come first, then items, each in the order the DIDL holds them.
     */
    private static List<String> titles(DIDLContent didl) {
        List<String> titles = new ArrayList<>();
        for (DIDLObject each : didl.getContainers()) {
            titles.add(each.getTitle());
        }
        for (DIDLObject each : didl.getItems()) {
            titles.add(each.getTitle());
        }
        return titles;
    }

    @Test
    public void browseListsTheRootAFolderAndOneItemsMetadata() throws Exception {
        // These files need not exist: browse reads only the tree, and File.length gives 0 for a
        // missing file.
        folder(new File("song.wav"), new File("/sdcard/picture.png"));
        ContentDirectoryService service = new ContentDirectoryService();

        DIDLContent root = parse(service.browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, BY_TITLE));
        Container listed = root.getContainers().stream().filter(c -> c.getId().equals("test")).findFirst().get();
        // The root's listing of the folder carries its child count, 3, but not its children.
        assertEquals(Integer.valueOf(3), listed.getChildCount());
        assertTrue(root.getItems().isEmpty());

        BrowseResult children = service.browse("test", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, BY_TITLE);
        // A requested count of 0 returned all three children.
        assertEquals(3, children.getCount().getValue().intValue());
        assertEquals(List.of("A song", "B song", "Picture"), titles(parse(children)));
        // Start 1, count 1 gives the second title, "B song", while total matches still counts all
        // 3.
        BrowseResult page = service.browse("test", BrowseFlag.DIRECT_CHILDREN, "*", 1, 1, BY_TITLE);
        assertEquals(List.of("B song"), titles(parse(page)));
        assertEquals(3, page.getTotalMatches().getValue().intValue());

        // METADATA on an item returns that item alone, with its class and first resource URL.
        DIDLContent metadata = parse(service.browse("test-A", BrowseFlag.METADATA, "*", 0, 0, null));
        assertEquals(1, metadata.getItems().size());
        assertEquals("A song", metadata.getItems().get(0).getTitle());
        assertEquals("object.item.audioItem.musicTrack", metadata.getItems().get(0).getClazz().getValue());
        assertEquals("http://phone/test-A", metadata.getItems().get(0).getFirstResource().getValue());
        // An item has no direct children, so this browse comes back empty rather than failing.
        assertTrue(parse(service.browse("test-A", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null)).getItems().isEmpty());

        try {
            service.browse("nothing", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null);
            throw new AssertionError("an unknown id was browsed");
        } catch (ContentDirectoryException e) {
            // An unknown id fails with NO_SUCH_OBJECT instead of giving an empty result.
            assertEquals(ContentDirectoryErrorCode.NO_SUCH_OBJECT.getCode(), e.getErrorCode());
        }
    }

    private static HttpURLConnection get(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void mediaServerListensOnAnUnprivilegedPortThatItsAddressNames() throws Exception {
        // forty servers: a port picked below 1024, or one already taken, shows in one of them
        for (int i = 0; i < 40; i++) {
            MediaServer server = new MediaServer();
            try {
                String address = server.getAddress();
                // The port is whatever follows the last colon of the address.
                int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
                assertTrue(address, port >= 1024);
                // A 404 for an unknown path shows that the server answers on that port.
                assertEquals(404, get(port, "/nothing").getResponseCode());
            } finally {
                // Stopped in finally, so each pass frees its port even when an assertion fails.
                server.stopServer();
            }
        }
    }

    @Test
    public void httpServerServesTheTreesFilesWithTheirTypeAndNothingElse() throws Exception {
        File dir = Files.createTempDirectory("phone").toFile();
        File song = new File(dir, "song.wav");
        Files.write(song.toPath(), new byte[]{1, 2, 3, 4, 5});
        File image = new File(dir, "picture.png");
        Files.write(image.toPath(), new byte[]{9, 8});
        File other = new File(dir, "other.wav");
        Files.write(other.toPath(), new byte[]{7});
        folder(song, image);
        int port;
        // Binding port 0 takes a free port from the system. The socket is then closed again so
        // that HttpServer can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer server = new HttpServer(port);
        try {
            // The path is a node id: the bytes come from the node's file and the type from its
            // resource.
            HttpURLConnection audio = get(port, "/test-A");
            assertEquals(200, audio.getResponseCode());
            assertEquals("audio/wav", audio.getContentType());
            try (InputStream in = audio.getInputStream()) {
                assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, in.readAllBytes());
            }
            // Requested by its file path, which its resource URL ends in.
            HttpURLConnection picture = get(port, "/" + image.getPath());
            assertEquals(200, picture.getResponseCode());
            assertEquals("image/png", picture.getContentType());

            // An unknown id, a container with no file, and a file the tree does not name all get
            // 404.
            assertEquals(404, get(port, "/test-Z").getResponseCode());
            assertEquals(404, get(port, "/test").getResponseCode());
            assertEquals(404, get(port, "/" + other.getPath()).getResponseCode());
        } finally {
            server.stop();
        }
    }
}
