/*
 * Stand-in for the maker's ProScript Java library: a pad's error-correction table, the digitizer
 * coordinates measured on a 26 x 26 grid of points across the sensor.
 *
 * Raw form (what Device.getErrorCorrectionTable returns), 1357 ints, each 0..0xffff:
 *   [0..3]      bounds X1, Y1, X2, Y2
 *   [4..1355]   676 samples as x, y pairs, row by row (row 0 first, 26 samples a row)
 *   [1356]      checksum: the sum of ints 0..1355, low 16 bits
 * As S-records (toSrecord/fromSrecord) the ints are 2-byte big-endian values, 2714 bytes from
 * address 0, under an S0 header "ECT".
 */
package com.garrafen.proscript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ErrorCorrectionTable {

    static final int GRID = 26;
    static final int LENGTH = 4 + 2 * GRID * GRID + 1;

    private final int[] table;

    public ErrorCorrectionTable(int[] table) {
        if (table.length != LENGTH) {
            throw new IllegalArgumentException("An error-correction table holds " + LENGTH
                    + " values, not " + table.length);
        }
        this.table = table.clone();
    }

    /** The checksum the raw table should carry. */
    static int checksum(int[] table) {
        int sum = 0;
        for (int i = 0; i < LENGTH - 1; i++) {
            sum += table[i];
        }
        return sum & 0xffff;
    }

    public int[] getTable() {
        return table.clone();
    }

    public int getBoundX1() {
        return table[0];
    }

    public int getBoundY1() {
        return table[1];
    }

    public int getBoundX2() {
        return table[2];
    }

    public int getBoundY2() {
        return table[3];
    }

    /** The 676 samples, row-major. */
    public List<ErrorCorrectionSample> getSamples() {
        List<ErrorCorrectionSample> samples = new ArrayList<>(GRID * GRID);
        for (int i = 4; i < LENGTH - 1; i += 2) {
            samples.add(new ErrorCorrectionSample(table[i], table[i + 1]));
        }
        return samples;
    }

    /** True when the checksum matches, the bounds enclose an area and every sample lies in it. */
    public boolean isValid() {
        for (int value : table) {
            if (value < 0 || value > 0xffff) {
                return false;
            }
        }
        if (checksum(table) != table[LENGTH - 1]
                || getBoundX1() >= getBoundX2() || getBoundY1() >= getBoundY2()) {
            return false;
        }
        for (ErrorCorrectionSample s : getSamples()) {
            if (s.getX() < getBoundX1() || s.getX() > getBoundX2()
                    || s.getY() < getBoundY1() || s.getY() > getBoundY2()) {
                return false;
            }
        }
        return true;
    }

    public void toSrecord(Writer out) throws IOException {
        byte[] data = new byte[LENGTH * 2];
        for (int i = 0; i < LENGTH; i++) {
            data[2 * i] = (byte) (table[i] >> 8);
            data[2 * i + 1] = (byte) table[i];
        }
        SRecords.write(out, "ECT", data);
    }

    /** Reads a table written by toSrecord; throws on a bad record, checksum or length. */
    public static ErrorCorrectionTable fromSrecord(BufferedReader in) throws IOException {
        SRecords records = SRecords.read(in);
        if (records.base != 0 || records.data.length != LENGTH * 2) {
            throw new IOException("The S-records do not hold an error-correction table ("
                    + records.data.length + " bytes from address " + records.base + ")");
        }
        int[] table = new int[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            table[i] = (records.data[2 * i] & 0xff) << 8 | records.data[2 * i + 1] & 0xff;
        }
        return new ErrorCorrectionTable(table);
    }
}
