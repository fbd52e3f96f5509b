/*
 * Stand-in for the vendor's web services: the release service of services.vendor.example that the
 * programs' auto-updater reads.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * GET /releases/&lt;project&gt; answers the project's releases (the "updates" section of data.json)
 * with a file entry for each file name a release lists: its extension, its path
 * &lt;project&gt;/&lt;release id&gt;/&lt;name&gt; (relative to /releases/), and the length and SHA-256
 * (hex) of what GET /releases/&lt;path&gt; serves. A served file is a small shell script standing in
 * for the installer, made from the release.
 */
class UpdatesHandler implements HttpHandler {

    @Override public void handle ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "GET"))
            return;
        String[] parts = ex.getRequestURI().getPath().substring("/releases/".length()).split("/");
        JsonArray releases;
        synchronized (Data.class) {
            JsonElement seeded = Data.section("updates").getAsJsonObject().get(parts[0]);
            releases = seeded == null ? null : seeded.getAsJsonArray().deepCopy();
        }
        if (releases == null) {
            Http.error(ex, 404, "No project " + parts[0]);
            return;
        }
        for ( JsonElement r : releases ) {
            JsonObject release = r.getAsJsonObject();
            JsonArray files = new JsonArray();
            for ( JsonElement n : release.getAsJsonArray("files") ) {
                String name = n.getAsString();
                String path = parts[0] + "/" + release.get("id").getAsString() + "/" + name;
                byte[] content = installer(release, name);
                if (parts.length == 3 && path.equals(String.join("/", parts))) {
                    Http.bytes(ex, 200, "application/octet-stream", content);
                    return;
                }
                JsonObject file = new JsonObject();
                file.addProperty("id", files.size() + 1);
                file.addProperty("name", name);
                file.addProperty("extension", name.substring(name.lastIndexOf('.') + 1));
                file.addProperty("path", path);
                file.addProperty("hash", sha256(content));
                file.addProperty("length", content.length);
                for ( String v : new String[] { "versionMajor", "versionMinor", "versionRelease" } )
                    file.add(v, release.get(v));
                files.add(file);
            }
            release.add("files", files);
        }
        if (parts.length == 1)
            Http.json(ex, 200, releases);
        else
            Http.error(ex, 404, "No file " + ex.getRequestURI().getPath());
    }


    private static byte[] installer ( JsonObject release, String name ) {
        String version = release.get("versionMajor") + "." + release.get("versionMinor") + "."
                + release.get("versionRelease");
        return ("#!/bin/sh\n# " + name + ": stand-in installer of release " + version + "\n"
                + "echo 'Version " + version + " installed.'\n").getBytes(StandardCharsets.UTF_8);
    }


    private static String sha256 ( byte[] content ) {
        try {
            StringBuilder hex = new StringBuilder();
            for ( byte b : MessageDigest.getInstance("SHA-256").digest(content) )
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
