/*
 * Stand-in for the vendor's web services: the host services.toolbox.example, the ScripTouch
 * Toolbox's web service (sign-in, products, the device register, firmware releases) and its
 * licence server.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Endpoints of services.toolbox.example. The accounts (each with its organisations), products,
 * devices and firmware releases are the "toolbox" section of data.json; the devices change in
 * place while the server runs. Calls that change something need Basic credentials of an account.
 * Refusals carry a ServiceError body.
 * <p>
 * A firmware file is made from its release: the pad's .fw format with the release's version, the
 * pad's ids and an image of the file's "size" bytes.
 */
class ToolboxHandler extends Routes {

    ToolboxHandler () {
        on("/auth", this::auth);
        on("/devices/products", ex -> Http.products(ex, "toolbox"));
        on("/devices/organization/", this::associate);
        on("/devices", this::insert);
        on("/devices/", this::device);
        on("/releases/firmware", this::releases);
        on("/releases/firmware/", this::firmware);
        on("/licenses/licensefile", ex -> Http.error(ex, 403, "The licence server issues no licence file"));
    }


    /** Basic sign-in: a Session with the account's organisations. */
    private void auth ( HttpExchange ex ) throws IOException {
        if (Http.method(ex, "GET"))
            synchronized (Data.class) {
                Http.session(ex, list("accounts"), (id, account) -> {});
            }
    }


    /** GET or PUT /devices/&lt;uuid&gt;: the device's record, or its new record from the body. */
    private void device ( HttpExchange ex ) throws IOException {
        String uuid = ex.getRequestURI().getPath().substring("/devices/".length());
        boolean put = "PUT".equals(ex.getRequestMethod());
        if (!put && !Http.method(ex, "GET"))
            return;
        JsonObject body = put ? Http.jsonObject(ex) : null;
        if (put && body == null)
            return;
        synchronized (Data.class) {
            if (put && Http.account(ex, list("accounts")) == null)
                return;
            JsonObject device = known(ex, uuid);
            if (device == null)
                return;
            if (!put) {
                Http.json(ex, 200, device);
                return;
            }
            JsonElement id = device.get("id");
            for ( String field : new ArrayList<>(device.keySet()) )
                if (!field.equals("organizationId"))
                    device.remove(field);
            body.entrySet().forEach(e -> device.add(e.getKey(), e.getValue()));
            device.add("id", id);
            device.addProperty("uuid", uuid.toLowerCase());
            System.out.println("Device " + uuid + " updated: serial " + Http.text(device, "serial")
                    + ", firmware " + Http.text(device, "firmwareVersion"));
            Http.json(ex, 200, Map.of("success", true, "device", device));
        }
    }


    /** POST /devices: a new record from the body, with an id of the server's. */
    private void insert ( HttpExchange ex ) throws IOException {
        JsonObject device = Http.method(ex, "POST") ? Http.jsonObject(ex) : null;
        if (device == null)
            return;
        synchronized (Data.class) {
            if (Http.account(ex, list("accounts")) == null)
                return;
            String uuid = Http.text(device, "uuid").toLowerCase();
            if (uuid.isEmpty()) {
                Http.error(ex, 400, "A device needs a UUID");
                return;
            }
            if (find(uuid) != null) {
                Http.error(ex, 409, "The device " + uuid + " is registered already");
                return;
            }
            JsonArray devices = list("devices");
            device.addProperty("id", Http.nextId(devices));
            device.addProperty("uuid", uuid);
            devices.add(device);
            System.out.println("Device " + uuid + " created: serial " + Http.text(device, "serial")
                    + ", firmware " + Http.text(device, "firmwareVersion"));
            Http.json(ex, 200, Map.of("success", true, "device", device));
        }
    }


    /** POST /devices/organization/&lt;org id&gt;/&lt;uuid&gt;: the device joins an organisation of the account. */
    private void associate ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "POST"))
            return;
        String[] parts = ex.getRequestURI().getPath().substring("/devices/organization/".length()).split("/", 2);
        synchronized (Data.class) {
            JsonObject account = Http.account(ex, list("accounts"));
            if (account == null)
                return;
            JsonObject org = null;
            for ( JsonElement o : account.getAsJsonArray("organizations") )
                if (o.getAsJsonObject().get("id").getAsString().equals(parts[0]))
                    org = o.getAsJsonObject();
            if (org == null) {
                Http.error(ex, 403, "The organisation " + parts[0] + " is not one of "
                        + Http.text(account, "email"));
                return;
            }
            JsonObject device = known(ex, parts.length > 1 ? parts[1] : "");
            if (device == null)
                return;
            device.add("organizationId", org.get("id"));
            System.out.println("Device " + Http.text(device, "uuid") + " belongs to " + Http.text(org, "name"));
            Http.json(ex, 200, Map.of("success", true));
        }
    }


    /** The firmware project: its releases, newest first. */
    private void releases ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "GET"))
            return;
        List<JsonElement> releases = new ArrayList<>();
        synchronized (Data.class) {
            list("releases").forEach(releases::add);
        }
        releases.sort(Comparator.comparingLong(ToolboxHandler::version).reversed());
        JsonArray sorted = new JsonArray();
        releases.forEach(sorted::add);
        JsonObject project = new JsonObject();
        project.add("releases", sorted);
        Http.json(ex, 200, project);
    }


    /** GET /releases/firmware/&lt;vendor&gt;_&lt;product&gt;/&lt;release id&gt;: that release's .fw file. */
    private void firmware ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "GET"))
            return;
        String[] parts = ex.getRequestURI().getPath().substring("/releases/firmware/".length()).split("/");
        JsonObject release = null, file = null;
        synchronized (Data.class) {
            for ( JsonElement r : list("releases") )
                if (parts.length == 2 && r.getAsJsonObject().get("id").getAsString().equals(parts[1]))
                    release = r.getAsJsonObject();
            if (release != null)
                for ( JsonElement f : release.getAsJsonArray("files") )
                    if (Http.text(f.getAsJsonObject(), "name").equalsIgnoreCase(parts[0]))
                        file = f.getAsJsonObject();
        }
        if (file == null) {
            Http.error(ex, 404, "No firmware file " + String.join("/", parts));
            return;
        }
        String version = release.get("versionMajor").getAsInt() + "." + release.get("versionMinor").getAsInt()
                + "." + release.get("versionRelease").getAsInt();
        String name = Http.text(file, "name").toLowerCase();
        byte[] line = ("ScripTouch firmware " + version + " for " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[file.get("size").getAsInt()];
        for ( int i = 0; i < image.length; ++i )
            image[i] = line[i % line.length];
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteArrayOutputStream fw = new ByteArrayOutputStream();
        fw.write(("PROSCRIPT-FW 1\nversion=" + version + "\nlength=" + image.length + "\ncrc32="
                + Long.toHexString(crc.getValue()) + "\nproduct=" + name.replace('_', ':') + "\n\n")
                .getBytes(StandardCharsets.US_ASCII));
        fw.write(image);
        Http.bytes(ex, 200, "application/octet-stream", fw.toByteArray());
    }


    /** @return the device with that UUID, or null after answering 404 */
    private static JsonObject known ( HttpExchange ex, String uuid ) throws IOException {
        JsonObject device = find(uuid);
        if (device == null)
            Http.error(ex, 404, "No device " + uuid);
        return device;
    }


    private static JsonObject find ( String uuid ) {
        for ( JsonElement d : list("devices") )
            if (Http.text(d.getAsJsonObject(), "uuid").equalsIgnoreCase(uuid))
                return d.getAsJsonObject();
        return null;
    }


    private static JsonArray list ( String name ) {
        return Data.section("toolbox").getAsJsonObject().getAsJsonArray(name);
    }


    /** @return the release's version as one number, for ordering */
    private static long version ( JsonElement release ) {
        JsonObject r = release.getAsJsonObject();
        return (r.get("versionMajor").getAsLong() << 40) + (r.get("versionMinor").getAsLong() << 20)
                + r.get("versionRelease").getAsLong();
    }

}
