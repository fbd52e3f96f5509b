/*
 * Static client for a remote HTTP service that handles accounts, organisations and licences. Each
 * call opens an HttpURLConnection and sets a UTF-8 Accept-Charset and the shared User-Agent. Calls
 * made for a logged-in user also send a session-id header taken from the Session that
 * authenticateUser returns. Reading the response code sends the request: status 200 means success,
 * and any other status has its error body parsed with getGson into a ServiceError and thrown as
 * ServiceErrorException. The exceptions are checkVerification and testConnection, which return
 * false instead. Request properties and the method must be set before the body is written or the
 * status is read, because the connection is open after that.
 */
package com.garrafen.signandsave;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrafen.signandsave.portalaccess.MacAddresses;
import com.garrafen.toolbox.DateSerializer;
import com.garrafen.toolbox.OrgItem;
import com.garrafen.toolbox.webservice.ServiceError;
import com.garrafen.toolbox.webservice.ServiceErrorException;
import com.garrafen.toolbox.webservice.auth.Session;
import com.garrafen.signandsave.portalaccess.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Logger;

public final class WebService {

    private static final Logger LOGGER = Logger.getLogger(WebService.class.getName());
    private static final String AUTH_URL = "https://services.signpad.example/auth";
    private static final String USERS_URL = "https://services.signpad.example/users/";
    private static final String LICENSE_URL = "https://services.signpad.example/licenses/";
    private static final String ORG_URL = "https://services.signpad.example/organizations/";
    private static final String RESET_URL = "https://services.signpad.example/passwordreset/";
    private static final String DEVICE_URL = "https://services.signpad.example/devices";
    /**
     * Built once at class load, and a system property that is absent appears as the text "null" in
     * the string.
     */
    private static final String USER_AGENT = "ScripTouchSignAndSave/ (" + System.getProperty("os.name")
            + "; " + System.getProperty("os.version")
            + "; " + System.getProperty("os.arch")
            + "; " + System.getProperty("java.vendor")
            + "; " + System.getProperty("java.version") + ")";

    private WebService() {
    }

    /**
     * Sends Basic credentials, then reads the UTF-8 JSON reply into a Session. Closing the reader
     * also closes the stream that get returned, and a non-200 answer comes out of get as
     * ServiceErrorException.
     */
    static Session authenticateUser(String email, char[] passwd) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(get(AUTH_URL, email, passwd),
                StandardCharsets.UTF_8))) {
            return getGson().fromJson(br, Session.class);
        }
    }

    private static String encodeAuthorization(String email, String passwd) {
        return Base64.getEncoder().encodeToString((email + ":" + passwd).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Posts the first MAC address found on this machine as a plain-text body to the trial endpoint
     * for the given organisation id. It returns true on 200 and throws otherwise, so it never
     * returns false.
     */
    static boolean requestTouchSignTrial(Session session, int orgId) throws IOException {

        boolean requested = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(LICENSE_URL + "tstrial/" + orgId)
                .openConnection();
        connection.setRequestProperty("x-garrafen-session-id", session.getId());
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "text/plain");
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // iterator().next() throws NoSuchElementException when no MAC address is found, and which
        // address comes first depends on the set's iteration order.
        String macAddress = new MacAddresses().getSetOfMacInfo().iterator().next().getMacAddress();

        // Closing the writer flushes the body and closes the output stream, and this must happen
        // before getResponseCode reads the reply.
        try (PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
            pw.write(macAddress);
        }
        if (connection.getResponseCode() == 200) {
            requested = true;
        } else {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getErrorStream()))) {
                throw new ServiceErrorException(getGson().fromJson(br, ServiceError.class));
            }
        }
        return requested;
    }

    /**
     * The address is URL-encoded into the path, so characters such as '+' or '@' survive. No body
     * is written, so the address in the path is all the request carries. It returns true on 200
     * and throws otherwise.
     */
    static boolean resetPassword(String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(RESET_URL + "request/"
                + URLEncoder.encode(email, StandardCharsets.UTF_8)).openConnection();

        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        if (connection.getResponseCode() == 200) {
            return true;
        }
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(connection.getErrorStream()))) {
            throw new ServiceErrorException(getGson().fromJson(br, ServiceError.class));
        }
    }

    /**
     * Wraps the fields in a User with id -1 and posts it as JSON. The Gson used writes nulls
     * explicitly, so a null field such as a missing title still appears in the body. It returns
     * true on 200 and throws otherwise.
     */
    static boolean createUser(String email, String firstName, String lastName, String title, String description,
            boolean isVerified, boolean enabled, char[] password) throws IOException {

        boolean requested = false;
        User add_user = new User(-1, email, firstName, lastName, title, description, isVerified, enabled, password);
        HttpURLConnection connection = (HttpURLConnection) new URL(USERS_URL)
                .openConnection();

        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try (PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
            getGson().toJson(add_user, pw);
        }
        if (connection.getResponseCode() == 200) {
            requested = true;
        } else {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getErrorStream()))) {
                throw new ServiceErrorException(getGson().fromJson(br, ServiceError.class));
            }
        }
        return requested;
    }

    /**
     * Sends a plain GET and, unlike most calls here, returns false on a non-200 status instead of
     * throwing.
     */
    static boolean checkVerification(String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(USERS_URL + "/verified/"
                + URLEncoder.encode(email, StandardCharsets.UTF_8)).openConnection();

        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/json");

        // the service answers '1' for a verified account
        if (connection.getResponseCode() != 200) {
            return false;
        }
        try (InputStream in = connection.getInputStream()) {
            // Only the first byte is read, and an empty body gives -1 and so false.
            return in.read() == '1';
        }

    }

    /**
     * Asks for the verification message to be sent again to the encoded address, returning true on
     * 200 and throwing otherwise.
     */
    static boolean resendVerification(String email) throws IOException {

        boolean requested = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(USERS_URL
                + "resendverification/" + URLEncoder.encode(email, StandardCharsets.UTF_8)).openConnection();

        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        if (connection.getResponseCode() == 200) {
            requested = true;
        } else {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getErrorStream()))) {
                throw new ServiceErrorException(getGson().fromJson(br, ServiceError.class));
            }
        }
        return requested;
    }

    /**
     * Returns whether the products listing answers 200. An unreachable host still surfaces as
     * IOException rather than false.
     */
    static boolean testConnection() throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(DEVICE_URL + "/products").openConnection();

        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/json");

        return connection.getResponseCode() == 200;
    }

    /**
     * Posts a new organisation with id -1 and the given name as JSON under the session, returning
     * true on 200 and throwing otherwise.
     */
    static boolean createOrg(Session session, String name) throws IOException {
        boolean requested = false;
        OrgItem add_org = new OrgItem(-1, name);
        HttpURLConnection connection = (HttpURLConnection) new URL(ORG_URL).openConnection();
        connection.setRequestProperty("x-garrafen-session-id", session.getId());
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try (PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
            getGson().toJson(add_org, pw);
        }
        if (connection.getResponseCode() == 200) {
            requested = true;
        } else {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getErrorStream()))) {
                throw new ServiceErrorException(getGson().fromJson(br, ServiceError.class));
            }
        }

        return requested;
    }

    /**
     * Downloads the session's licence file into a new temp file and returns it. The caller owns
     * the file, and it is not marked for deletion.
     */
    static File getLicenseFile(Session session) throws IOException {

        HttpURLConnection con = (HttpURLConnection) new URL(LICENSE_URL + "licensefile").openConnection();
        try (InputStream stream = get(LICENSE_URL + "licensefile", session.getId())) {
            String contentDisposition = con.getHeaderField("Content-Disposition");
            // Default name used when no usable Content-Disposition header is present: a timestamp
            // to the second.
            String fileName = "license-file-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            if (contentDisposition != null) {
                int lastIndexOf;
                if ((lastIndexOf = contentDisposition.lastIndexOf('=')) >= 0) {
                    // Takes the text after the last '=' minus its final four characters, so
                    // "attachment; filename=abc.lic" gives "abc".
                    fileName = contentDisposition.substring(lastIndexOf + 1, contentDisposition.length() - 4);
                }
            }

            File tempFile;
            // createTempFile adds a generated part between the name and ".lic" and places the file
            // in the default temp directory. It throws IllegalArgumentException if the name is
            // shorter than three characters.
            try (FileOutputStream os = new FileOutputStream(tempFile = File.createTempFile(fileName, ".lic"))) {
                // Copies the whole body, and the outer try closes the stream.
                stream.transferTo(os);
            }

            return tempFile;
        }
    }

    /**
     * Sends a GET with the session header. On 200 the open input stream is handed to the caller,
     * who must close it.
     */
    private static InputStream get(String url, String sessionId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("x-garrafen-session-id", sessionId);
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (connection.getResponseCode() == 200) {
            return connection.getInputStream();
        }
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(connection.getErrorStream()))) {
            throw new ServiceErrorException(getGson().fromJson(br, ServiceError.class));
        }
    }

    /**
     * Works like the session variant but authenticates with HTTP Basic. The char array is copied
     * into a String to build the header.
     */
    private static InputStream get(String url, String email, char[] passwd) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        StringBuilder sb = new StringBuilder();
        for (char c : passwd) {
            sb.append(c);
        }
        connection.setRequestProperty("Authorization", "Basic " + encodeAuthorization(email, sb.toString()));
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (connection.getResponseCode() == 200) {
            return connection.getInputStream();
        }
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
            throw new ServiceErrorException(getGson().fromJson(br, ServiceError.class));
        }
    }

    /**
     * Builds a new Gson on every call. Date values are handled by DateSerializer, output is
     * pretty-printed, and null fields are written rather than dropped.
     */
    public static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer())
                .setPrettyPrinting()
                .serializeNulls();
        return gsonBuilder.create();
    }
}
