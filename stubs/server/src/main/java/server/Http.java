/*
 * Stand-in for the vendor's web services: helpers the handlers share to read requests and write
 * answers.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

final class Http {

    static final Gson GSON = new Gson();


    private Http () {}


    /** Answers with the JSON form of body (Gson) and the given status. */
    static void json ( HttpExchange ex, int status, Object body ) throws IOException {
        bytes(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }


    /** Answers with data of that content type and the given status. */
    static void bytes ( HttpExchange ex, int status, String contentType, byte[] data ) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }


    /** Answers with a ServiceError body (the fields of com.garrafen.toolbox.webservice.ServiceError). */
    static void error ( HttpExchange ex, int status, int code, String message ) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("statusCode", status);
        body.put("message", message);
        json(ex, status, body);
    }


    /** A ServiceError whose code is the status. */
    static void error ( HttpExchange ex, int status, String message ) throws IOException {
        error(ex, status, status, message);
    }


    /** @return {user, password} from a Basic Authorization header, or null if there is none */
    static String[] basicCredentials ( HttpExchange ex ) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }


    static byte[] body ( HttpExchange ex ) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }


    static String bodyText ( HttpExchange ex ) throws IOException {
        return new String(body(ex), StandardCharsets.UTF_8);
    }


    /** @return whether the request has that method; if not, it is answered 405 */
    static boolean method ( HttpExchange ex, String method ) throws IOException {
        if (method.equals(ex.getRequestMethod()))
            return true;
        error(ex, 405, method + " only");
        return false;
    }


    /**
     * @return the account of accounts (objects with "email" and "password") that the Basic
     *         credentials name, or null after answering 401
     */
    static JsonObject account ( HttpExchange ex, JsonArray accounts ) throws IOException {
        String[] credentials = basicCredentials(ex);
        for ( JsonElement e : accounts ) {
            JsonObject a = e.getAsJsonObject();
            if (credentials != null && a.get("email").getAsString().equalsIgnoreCase(credentials[0])
                    && a.get("password").getAsString().equals(credentials[1]))
                return a;
        }
        error(ex, 401, "Wrong e-mail address or password");
        return null;
    }


    /**
     * Basic sign-in: answers a Session (a new id and the account's organisations) to the credentials
     * of one of accounts, or 401.
     *
     * @param opened told the new id and the account before the answer
     */
    static void session ( HttpExchange ex, JsonArray accounts, BiConsumer<String, JsonObject> opened )
            throws IOException {
        JsonObject account = account(ex, accounts);
        if (account == null)
            return;
        String id = UUID.randomUUID().toString();
        opened.accept(id, account);
        JsonObject data = new JsonObject();
        data.add("assignedOrgs", account.get("organizations"));
        JsonObject session = new JsonObject();
        session.addProperty("id", id);
        session.add("data", data);
        json(ex, 200, session);
    }


    /** GET: the products of that section of data.json. */
    static void products ( HttpExchange ex, String section ) throws IOException {
        if (method(ex, "GET"))
            synchronized (Data.class) {
                json(ex, 200, Data.section(section).getAsJsonObject().get("products"));
            }
    }


    /** @return the JSON object in the body, or null after answering 400 */
    static JsonObject jsonObject ( HttpExchange ex ) throws IOException {
        try {
            JsonElement e = new JsonParser().parse(bodyText(ex));
            if (e.isJsonObject())
                return e.getAsJsonObject();
        } catch (JsonParseException e) { /* answered below */ }
        error(ex, 400, "The body is not a JSON object");
        return null;
    }


    /** @return the text of a field, "" if it is missing or null */
    static String text ( JsonObject o, String field ) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }


    /** @return one more than the largest "id" of items (objects), 1 if there are none */
    static int nextId ( JsonArray items ) {
        int max = 0;
        for ( JsonElement e : items )
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

}
