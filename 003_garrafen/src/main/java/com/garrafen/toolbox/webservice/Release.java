/*
 * Holds one firmware release as Gson reads it: the three numeric version parts and the release's
 * files. toString joins the parts with dots, so major 3, minor 6, release 5 prints "3.6.5".
 */
package com.garrafen.toolbox.webservice;

import java.util.List;

/**
 * One published firmware release, filled by Gson. Listed by its version, e.g. "3.5.2".
 */
public class Release {

    private int id;
    private int versionMajor;
    private int versionMinor;
    private int versionRelease;
    /**
     * Stays null when the reply has no files entry, because nothing here gives it a starting
     * value.
     */
    private List<ReleaseFile> files;

    public int getId() {
        return id;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public int getVersionRelease() {
        return versionRelease;
    }

    public List<ReleaseFile> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return versionMajor + "." + versionMinor + "." + versionRelease;
    }
}
