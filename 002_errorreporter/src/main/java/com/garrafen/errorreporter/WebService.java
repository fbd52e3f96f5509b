/*
 * Sends a report to a web endpoint as a hand-built multipart/form-data POST. submitReport opens
 * the connection and writes a text part for each non-empty contact field, the contact answer and
 * five system properties. It then streams the log as the last part, writes the end delimiter and
 * drains the reply. writeHeader starts each part and writeTextPart adds a UTF-8 value, with
 * getRandomBoundary making the delimiter. The endpoint comes from the same properties resource
 * ErrorReporter reads.
 */
package com.garrafen.errorreporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebService {

    //////////
    // DATA //
    //////////

    private static final Logger DEBUG = Logger.getLogger(WebService.class.getName());
    private static final Properties properties = new Properties();

    static {

        // Load properties

        InputStream io = null;
        try {

            // Uses the same resource and lookup as ErrorReporter's static block; failures are
            // logged, not thrown.
            io = WebService.class.getResourceAsStream("ErrorReporter.properties");
            properties.load(io);

        } catch (IOException e) {

            DEBUG.log(Level.WARNING, "Problem loading properties.", e);

        } finally {

            if (io != null) try {

                io.close();

            } catch (IOException e) {}

        }

    }


    /**
     * Posts a report as multipart form data to the URL configured under
     * "reporter.posturl"; empty contact and report fields are left out.
     *
     * @param name customer name
     * @param email customer e-mail address
     * @param phone customer phone number
     * @param company customer company
     * @param contact whether contact is allowed, null for no preference
     * @param report problem description
     * @param data error log contents, may be null
     * @throws IOException if the upload fails
     */
    public static void submitReport ( String name, String email, String phone, String company,
            Boolean contact, String report, InputStream data ) throws IOException {

        URL postUrl = new URL(properties.getProperty("reporter.posturl"));

        HttpURLConnection con = (HttpURLConnection) postUrl.openConnection();
        String boundary = getRandomBoundary();
        con.setDoOutput(true);
        con.setDoInput(true);
        // A 3xx reply is not followed; it is read and discarded below like any other reply under
        // 400.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The version comes from ErrorReporter's static fields, which are built from the same
        // properties file.
        con.setRequestProperty("User-Agent", "GarrafenErrorReporter/" + ErrorReporter.REPORTER_VERSION + " (+http://www.vendor.example)");
        con.setUseCaches(false);

        OutputStream os = null;
        try {

            os = con.getOutputStream();

            if (name != null && !name.isEmpty())
                writeTextPart(os, boundary, "customer-name", name);

            if (email != null && !email.isEmpty())
                writeTextPart(os, boundary, "customer-email", email);

            if (phone != null && !phone.isEmpty())
                writeTextPart(os, boundary, "customer-phone", phone);

            if (company != null && !company.isEmpty())
                writeTextPart(os, boundary, "customer-company", company);

            // Always sent, unlike the fields above: contact + "" gives true, false or null.
            writeTextPart(os, boundary, "customer-contact", contact + "");

            if (report != null && !report.isEmpty())
                writeTextPart(os, boundary, "customer-report", report);

            // These five properties describe the running OS and JVM and are sent with every
            // report.
            writeTextPart(os, boundary, "computer-os-name", System.getProperty("os.name"));
            writeTextPart(os, boundary, "computer-os-version", System.getProperty("os.version"));
            writeTextPart(os, boundary, "computer-jre-vendor", System.getProperty("java.vendor"));
            writeTextPart(os, boundary, "computer-jre-version", System.getProperty("java.version"));
            writeTextPart(os, boundary, "computer-jre-architecture", System.getProperty("os.arch"));

            if (data != null) {

                // The log part comes last, and its bytes are copied unchanged in 2048-byte blocks
                // until read returns -1.
                writeHeader(os, boundary, "error-report", "application/xml; charset=utf-8");

                byte[] buf = new byte[2048];
                int c;
                while ( (c = data.read(buf)) >= 0 )
                    os.write(buf, 0, c);

            }

            // The closing delimiter, the boundary followed by --, ends the multipart body.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            os.flush();

        } finally {

            if (os != null) try {
                os.close();
            } catch (IOException e) {}

        }

        InputStream in = null;
        // Reading the response is where the status is checked: a status of 400 or more makes
        // getInputStream throw an IOException to the caller. The body itself is drained and
        // dropped.
        try {
            in = con.getInputStream();

            byte[] buf = new byte[512];
            while (in.read(buf) >= 0) { /* just burn it */ }

        } finally {

            if (in != null) try {
                in.close();
            } catch (IOException e) {}

        }

    }


    /**
     * Writes a UTF-8 text form field.
     */
    private static void writeTextPart ( OutputStream os, String boundary, String key, String value )
            throws IOException {
        // No newline follows the value; the CRLF that opens the next delimiter ends it.
        writeHeader(os, boundary, key, "text/plain; charset=utf-8");
        os.write(value.getBytes("UTF-8"));
    }


    /**
     * Writes the boundary line and headers that start a form part.
     */
    private static void writeHeader ( OutputStream os, String boundary, String name,
            String contentType ) throws IOException {

        // The leading CRLF belongs to the delimiter, so each part's content ends exactly where the
        // next CRLF--boundary begins. Before the first part, that CRLF forms an empty preamble.
        os.write(("\r\n--" + boundary + "\r\n").getBytes("UTF-8"));
        os.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes("UTF-8"));
        os.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));

    }


    /**
     * @return a random alphanumeric boundary of 10 to 19 characters
     */
    private static String getRandomBoundary () {

        Random r = new Random();
        // Each character is picked independently from the 62 letters and digits; for example,
        // nextInt(10) returning 4 gives a 14-character boundary.
        int len = 10 + r.nextInt(10);
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(len);
        for ( int i = 0; i < len; ++i )
            sb.append(chars.charAt(r.nextInt(chars.length())));

        return sb.toString();

    }

}
