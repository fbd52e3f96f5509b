/*
 * Stand-in for the maker's ProScript Java library: Motorola S-records, used for error-correction
 * tables and .mot firmware. A record is "S", a type digit, then hex pairs: the byte count (address,
 * data and checksum), the address (2 bytes for S0/S1/S5/S9, 3 for S2/S6/S8, 4 for S3/S7), the data,
 * and a checksum, the ones' complement of the low byte of the sum of count, address and data.
 */
package com.garrafen.proscript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

final class SRecords {

    /** The text of the S0 header, or "" when there was none. */
    final String header;
    /** Data from the lowest address written up to the end of the highest, gaps filled with 0xff. */
    final byte[] data;
    /** The lowest address written. */
    final long base;

    private SRecords(String header, byte[] data, long base) {
        this.header = header;
        this.data = data;
        this.base = base;
    }

    /** Writes an S0 header, S1 records of 32 bytes from address 0, an S5 count and an S9 end. */
    static void write(Writer out, String header, byte[] data) throws IOException {
        record(out, 0, 0, header.getBytes(StandardCharsets.US_ASCII), 0, header.length());
        int count = 0;
        for (int i = 0; i < data.length; i += 32) {
            record(out, 1, i, data, i, Math.min(32, data.length - i));
            count++;
        }
        record(out, 5, count, data, 0, 0);
        record(out, 9, 0, data, 0, 0);
        out.flush();
    }

    private static void record(Writer out, int type, int address, byte[] data, int from, int len)
            throws IOException {
        StringBuilder sb = new StringBuilder("S").append(type);
        int count = len + 3;
        int sum = count + (address >> 8 & 0xff) + (address & 0xff);
        sb.append(String.format("%02X%04X", count, address & 0xffff));
        for (int i = from; i < from + len; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
            sum += data[i] & 0xff;
        }
        sb.append(String.format("%02X", ~sum & 0xff)).append("\r\n");
        out.write(sb.toString());
    }

    /** Reads records up to a termination record or the end; throws on any bad record. */
    static SRecords read(BufferedReader in) throws IOException {
        String header = "";
        Map<Long, byte[]> chunks = new TreeMap<>();
        int records = 0;
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.length() < 4 || line.charAt(0) != 'S' || line.length() % 2 != 0) {
                throw new IOException("Line " + lineNo + " is not an S-record");
            }
            int type = line.charAt(1) - '0';
            byte[] b = new byte[line.length() / 2 - 1];
            int sum = 0;
            for (int i = 0; i < b.length; i++) {
                int hi = Character.digit(line.charAt(2 + 2 * i), 16);
                int lo = Character.digit(line.charAt(3 + 2 * i), 16);
                if (hi < 0 || lo < 0) {
                    throw new IOException("Line " + lineNo + " holds a character that is not hex");
                }
                b[i] = (byte) (hi << 4 | lo);
                sum += b[i] & 0xff;
            }
            if ((b[0] & 0xff) != b.length - 1) {
                throw new IOException("Line " + lineNo + " has the wrong byte count");
            }
            if ((sum & 0xff) != 0xff) {
                throw new IOException("Line " + lineNo + " has a bad checksum");
            }
            int addrLen = type == 2 || type == 6 || type == 8 ? 3 : type == 3 || type == 7 ? 4 : 2;
            if (type < 0 || type > 9 || type == 4 || b.length < addrLen + 2) {
                throw new IOException("Line " + lineNo + " is not a valid S-record");
            }
            long address = 0;
            for (int i = 1; i <= addrLen; i++) {
                address = address << 8 | (b[i] & 0xff);
            }
            byte[] payload = new byte[b.length - addrLen - 2];
            System.arraycopy(b, 1 + addrLen, payload, 0, payload.length);
            if (type == 0) {
                header = new String(payload, StandardCharsets.US_ASCII);
            } else if (type <= 3) {
                chunks.put(address, payload);
                records++;
            } else if (type <= 6) {
                if (address != records) {
                    throw new IOException("Line " + lineNo + " counts " + address
                            + " data records, but there were " + records);
                }
            } else {
                break;
            }
        }
        if (chunks.isEmpty()) {
            throw new IOException("No S-record data");
        }
        long base = chunks.keySet().iterator().next();
        long end = base;
        for (Map.Entry<Long, byte[]> e : chunks.entrySet()) {
            end = Math.max(end, e.getKey() + e.getValue().length);
        }
        byte[] data = new byte[(int) (end - base)];
        Arrays.fill(data, (byte) 0xff);
        for (Map.Entry<Long, byte[]> e : chunks.entrySet()) {
            System.arraycopy(e.getValue(), 0, data, (int) (e.getKey() - base), e.getValue().length);
        }
        return new SRecords(header, data, base);
    }
}
