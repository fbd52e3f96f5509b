/*
 * Stand-in for the maker's ProScript Java library: a pad's firmware version.
 */
package com.garrafen.proscript;

public class Version {

    private final int major;
    private final int minor;
    private final int release;

    Version(int major, int minor, int release) {
        this.major = major;
        this.minor = minor;
        this.release = release;
    }

    /** Parses "major.minor.release"; null when the text is not in that form. */
    static Version parse(String text) {
        String[] parts = text.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int compareTo(int otherMajor, int otherMinor, int otherRelease) {
        if (major != otherMajor) {
            return Integer.compare(major, otherMajor);
        }
        if (minor != otherMinor) {
            return Integer.compare(minor, otherMinor);
        }
        return Integer.compare(release, otherRelease);
    }

    public boolean firmwareEquals(int otherMajor, int otherMinor, int otherRelease) {
        return compareTo(otherMajor, otherMinor, otherRelease) == 0;
    }

    public boolean firmwareAfter(int otherMajor, int otherMinor, int otherRelease) {
        return compareTo(otherMajor, otherMinor, otherRelease) > 0;
    }

    public boolean firmwareBefore(int otherMajor, int otherMinor, int otherRelease) {
        return compareTo(otherMajor, otherMinor, otherRelease) < 0;
    }

    public String getFirmwareVersionString() {
        return major + "." + minor + "." + release;
    }
}
