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
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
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

}
