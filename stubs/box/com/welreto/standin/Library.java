/*
 * Part of the stand-in for the WelreTo box, a device that is not rebuilt: the media server's
 * ContentDirectory over the --media folder. The root is "0", other ids are paths relative to the
 * folder; subfolders are containers and media files items, whose res URL the box serves itself.
 */
package com.welreto.standin;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

public class Library extends AbstractContentDirectoryService {

    @Override
    public BrowseResult browse(String id, BrowseFlag flag, String filter, long first, long max, SortCriterion[] order)
            throws ContentDirectoryException {
        Path path = "0".equals(id) ? StandInBox.media : StandInBox.media.resolve(id).normalize();
        if (!path.startsWith(StandInBox.media) || !Files.exists(path)) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, id);
        }
        try {
            List<Path> all = flag == BrowseFlag.METADATA ? List.of(path) : children(path);
            DIDLContent didl = new DIDLContent();
            List<Path> page = all.stream().skip(first).limit(max == 0 ? Long.MAX_VALUE : max).collect(Collectors.toList());
            for (Path each : page) {
                add(didl, each);
            }
            System.out.println("server: browse " + id + " " + flag + " gives " + page.size() + " of " + all.size());
            return new BrowseResult(new DIDLParser().generate(didl), page.size(), all.size());
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    /** The subfolders and media files of a folder, by name. */
    private static List<Path> children(Path folder) throws IOException {
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(p -> Files.isDirectory(p) || mime(p) != null).sorted().collect(Collectors.toList());
        }
    }

    private static void add(DIDLContent didl, Path path) throws Exception {
        String id = id(path);
        String parent = path.equals(StandInBox.media) ? "-1" : id(path.getParent());
        String name = path.getFileName().toString();
        if (Files.isDirectory(path)) {
            didl.addContainer(new Container(id, parent, name, null, new DIDLObject.Class("object.container.storageFolder"),
                    children(path).size()));
            return;
        }
        String mime = mime(path);
        String type = mime.startsWith("audio/") ? "audioItem.musicTrack" : mime.startsWith("video/") ? "videoItem" : "imageItem.photo";
        Item item = new Item(id, parent, name.replaceFirst("(.)\\.[^.]*$", "$1"), artist(path), new DIDLObject.Class("object.item." + type));
        String url = new URI("http", null, StandInBox.ip, -1, "/media/" + id, null, null).toASCIIString();
        item.addResource(new Res(new ProtocolInfo(MimeType.valueOf(mime)), Files.size(path),
                mime.startsWith("audio/") ? duration(path) : null, null, url));
        didl.addItem(item);
    }

    private static String id(Path path) {
        return path.equals(StandInBox.media) ? "0" : StandInBox.media.relativize(path).toString();
    }

    /** The MIME type of an audio, video or image file, else null. */
    static String mime(Path path) {
        try {
            String mime = Files.probeContentType(path);
            return mime != null && mime.matches("(audio|video|image)/.*") ? mime : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The artist a file names in a RIFF INFO list (IART, ending in NUL), else null. */
    private static String artist(Path path) throws IOException {
        String riff = new String(Files.readAllBytes(path), java.nio.charset.StandardCharsets.ISO_8859_1);
        int at = riff.indexOf("IART");
        return at < 0 || riff.indexOf('\0', at + 8) < 0 ? null : riff.substring(at + 8, riff.indexOf('\0', at + 8));
    }

    /** H:MM:SS of sound files the JDK can read (WAV, AIFF, AU), else null. */
    private static String duration(Path path) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(path.toFile());
            long seconds = (long) (format.getFrameLength() / format.getFormat().getFrameRate());
            return format.getFrameLength() > 0 ? ModelUtil.toTimeString(seconds) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
