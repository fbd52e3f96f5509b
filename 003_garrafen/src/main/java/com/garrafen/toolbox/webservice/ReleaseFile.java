package com.garrafen.toolbox.webservice;

/**
 * One file of a firmware release, filled by Gson. Its name is "<vendor id>_<product id>" in
 * four-digit hex, naming the pads it is for.
 */
public class ReleaseFile {

    /**
     * Null when the JSON has no name; Gson leaves missing fields unset.
     */
    private String name;

    public String getName() {
        return name;
    }
}
