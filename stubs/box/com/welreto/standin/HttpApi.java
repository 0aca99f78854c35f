/*
 * Part of the stand-in for the WelreTo box, a device that is not rebuilt: the box's HTTP API on
 * port 80 (/fwver, /files on the --files folder, /getSettings and /save on the settings held in
 * memory) and the media files under /media/.
 */
package com.welreto.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpApi {

    private final Path files;
    private final JsonObject settings;
    private final String firmware;

    HttpApi(Path files, Path settingsFile, String firmware) throws IOException {
        this.files = files;
        this.settings = JsonParser.parseString(new String(Files.readAllBytes(settingsFile), UTF_8)).getAsJsonObject();
        this.firmware = firmware;
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        System.out.println("http: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        int code = 200;
        String reply;
        try {
            if (path.startsWith("/media/")) {
                Path file = StandInBox.media.resolve(path.substring(7)).normalize();
                String mime = Library.mime(file);
                if (!file.startsWith(StandInBox.media) || mime == null || !Files.isRegularFile(file)) {
                    throw new NoSuchFileException(path);
                }
                exchange.getResponseHeaders().set("Content-Type", mime);
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
                exchange.close();
                return;
            }
            switch (path) {
                case "/fwver":
                    if (firmware.isEmpty()) {
                        throw new NoSuchFileException(path); // a firmware older than /fwver
                    }
                    JsonObject version = new JsonObject();
                    version.addProperty("fwver", firmware);
                    reply = version.toString();
                    break;
                case "/files":
                    reply = files(JsonParser.parseString(body).getAsJsonObject());
                    break;
                case "/getSettings":
                    synchronized (settings) {
                        reply = settings.toString();
                    }
                    break;
                case "/save":
                    reply = save(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("setting"));
                    break;
                default:
                    throw new NoSuchFileException(path);
            }
        } catch (NoSuchFileException e) {
            code = 404;
            reply = status(1, "not found: " + e.getMessage());
        } catch (Exception e) {
            reply = status(1, e.toString());
        }
        System.out.println("http: -> " + code + " " + reply);
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("status_code", code);
        status.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("status", status);
        return reply.toString();
    }

    /**
     * One file command. A listing is {"files":[{name:"2"} for a folder, {name:"1"} for a file]}, and
     * a folder that is not there is a 404; the other commands answer with a status.
     */
    private String files(JsonObject command) throws IOException {
        if (command.has("list")) {
            JsonArray list = new JsonArray();
            try (Stream<Path> children = Files.list(in(command.get("list").getAsString()))) {
                children.sorted().forEach(child -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty(child.getFileName().toString(), Files.isDirectory(child) ? "2" : "1");
                    list.add(entry);
                });
            } catch (IOException e) {
                throw new NoSuchFileException(command.get("list").getAsString());
            }
            JsonObject reply = new JsonObject();
            reply.add("files", list);
            return reply.toString();
        }
        if (command.has("delete")) {
            for (JsonElement name : command.getAsJsonArray("delete")) {
                try (Stream<Path> tree = Files.walk(source(name.getAsString()))) {
                    for (Path each : tree.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                        Files.delete(each);
                    }
                }
            }
        } else if (command.has("copy") || command.has("move")) {
            boolean copy = command.has("copy");
            JsonObject what = command.getAsJsonObject(copy ? "copy" : "move");
            Path folder = in(what.get("dst").getAsString());
            for (JsonElement name : what.getAsJsonArray("files")) {
                Path from = source(name.getAsString());
                Path to = folder.resolve(from.getFileName().toString());
                if (to.startsWith(from)) {
                    throw new IOException(from + " into itself");
                }
                if (!copy) {
                    Files.move(from, to);
                    continue;
                }
                try (Stream<Path> tree = Files.walk(from)) {
                    for (Path each : tree.toArray(Path[]::new)) {
                        Files.copy(each, to.resolve(from.relativize(each).toString()));
                    }
                }
            }
        } else if (command.has("rename")) {
            // The app sends the new path as "file" and the current one as "newFile".
            JsonObject rename = command.getAsJsonObject("rename");
            Path to = in(rename.get("file").getAsString());
            if (to.equals(files)) {
                throw new IOException("cannot rename to the root");
            }
            Files.move(source(rename.get("newFile").getAsString()), to);
        } else {
            throw new IOException("unknown command " + command);
        }
        return status(0, "ok");
    }

    /** A path sent by the app, with or without its outer slashes, inside the files folder. */
    private Path in(String name) throws IOException {
        Path path = files.resolve(name.replaceAll("^/+|/+$", "")).normalize();
        if (!path.startsWith(files)) {
            throw new IOException(name + " is outside the files folder");
        }
        return path;
    }

    private Path source(String name) throws IOException {
        Path path = in(name);
        if (path.equals(files) || !Files.exists(path)) {
            throw new IOException("no file " + name);
        }
        return path;
    }

    /** Sets an item's currentValue to one of its options' values; anything else gets status 1. */
    private String save(JsonObject setting) {
        String item = setting.get("label_id").getAsString();
        String value = setting.get("label_value").getAsString();
        synchronized (settings) {
            for (JsonElement category : settings.getAsJsonObject("system").getAsJsonArray("settings")) {
                for (JsonElement each : category.getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject entry = each.getAsJsonObject();
                    if (!item.equals(entry.get("itemID").getAsString())) {
                        continue;
                    }
                    for (JsonElement option : entry.getAsJsonArray("options")) {
                        if (value.equals(option.getAsJsonObject().getAsJsonObject("optionKey").get("value").getAsString())) {
                            entry.addProperty("currentValue", Integer.parseInt(value));
                            return status(0, "saved");
                        }
                    }
                    return status(1, "no option " + value + " for " + item);
                }
            }
        }
        return status(1, "no item " + item);
    }
}
