/*
 * Stand-in for the vendor's web services: the state the server answers from, seeded once from
 * data.json.
 */
package server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * data.json is one object with a section per kind of thing the server keeps ("reports", ...). The
 * sections are live: handlers change them under {@code synchronized (Data.class)}.
 */
final class Data {

    private static final JsonObject ROOT;

    static {
        try (Reader in = new InputStreamReader(Data.class.getResourceAsStream("/data.json"),
                StandardCharsets.UTF_8)) {
            ROOT = new JsonParser().parse(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    private Data () {}


    static JsonElement section ( String name ) {
        return ROOT.get(name);
    }

}
