/*
 * Stand-in for the maker's ProScript Java library: reads the firmware files that
 * Device.updateFirmwareFromFw and Device.updateFirmwareFromMot take.
 *
 * .fw, the stand-in's own format: a header of US-ASCII lines, each ended by LF (a CR before
 * the LF is allowed), an empty line, then the image bytes up to the end of the stream:
 *
 *   PROSCRIPT-FW 1
 *   version=3.6.5              the firmware version the pad takes (major.minor.release)
 *   length=1024                the number of image bytes (decimal)
 *   crc32=1a2b3c4d             CRC-32 of the image bytes (hex, as java.util.zip.CRC32)
 *   product=18fb:0020          optional: the USB vendor:product ids (hex) the image is for
 *
 *   <length bytes of image>
 *
 * Other key=value lines are ignored. The first line must be exactly "PROSCRIPT-FW 1". A missing
 * version, length or crc32, a wrong length or CRC, extra bytes after the image, or a product
 * line naming another pad is an error.
 *
 * .mot: Motorola S-records (see SRecords) with an S0 header holding the same keys, separated
 * by spaces or semicolons, e.g. "version=3.6.5 product=18fb:0020" (version required), and at
 * least one data record (S1, S2 or S3). Every record's checksum is checked.
 */
package com.garrafen.proscript;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

final class FirmwareFile {

    static final String MAGIC = "PROSCRIPT-FW 1";

    final Version version;
    /** "vvvv:pppp", or null when the file does not say. */
    final String product;

    private FirmwareFile(Map<String, String> keys) throws IOException {
        String v = keys.get("version");
        this.version = v == null ? null : Version.parse(v);
        if (version == null) {
            throw new IOException("The firmware file carries no version (major.minor.release)");
        }
        this.product = keys.get("product");
    }

    static FirmwareFile readFw(InputStream in) throws IOException {
        if (!MAGIC.equals(line(in))) {
            throw new IOException("Not a .fw firmware file");
        }
        Map<String, String> keys = new HashMap<>();
        for (String l = line(in); !l.isEmpty(); l = line(in)) {
            int eq = l.indexOf('=');
            if (eq < 0) {
                throw new IOException("Bad .fw header line: " + l);
            }
            keys.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
        }
        long length;
        long crc;
        try {
            length = Long.parseLong(keys.getOrDefault("length", "-1"));
            crc = Long.parseLong(keys.getOrDefault("crc32", "-1"), 16);
        } catch (NumberFormatException e) {
            throw new IOException("Bad length or crc32 in the .fw header", e);
        }
        if (length < 0 || crc < 0) {
            throw new IOException("The .fw header needs length and crc32");
        }
        byte[] image = in.readNBytes((int) length);
        if (image.length != length || in.read() != -1) {
            throw new IOException("The .fw image is not " + length + " bytes long");
        }
        CRC32 check = new CRC32();
        check.update(image);
        if (check.getValue() != crc) {
            throw new IOException("The .fw image fails its CRC-32 check");
        }
        return new FirmwareFile(keys);
    }

    static FirmwareFile readMot(InputStream in) throws IOException {
        SRecords records = SRecords.read(new BufferedReader(
                new InputStreamReader(in, StandardCharsets.US_ASCII)));
        Map<String, String> keys = new HashMap<>();
        for (String pair : records.header.trim().split("[\\s;]+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                keys.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return new FirmwareFile(keys);
    }

    /** One header line, without its LF (and CR). */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Not a .fw firmware file (header ends early)");
            }
            b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.US_ASCII).replaceAll("\r$", "");
    }
}
