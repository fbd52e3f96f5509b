package com.garrafen.toolbox.webservice;

import java.util.List;

/**
 * A project on the release service with its published releases, filled by Gson.
 */
public class Project {

    /**
     * Null when the JSON has no releases field.
     */
    private List<Release> releases;

    public List<Release> getReleases() {
        return releases;
    }
}
