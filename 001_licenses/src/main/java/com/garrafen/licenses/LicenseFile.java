/*
 * Describes one license file: its location, whether it loaded, an error text, and the evaluations
 * and assignments read from it. toString prints these in order, nesting each evaluation and
 * assignment dump, and the list getters return copies so callers cannot alter the stored lists.
 */
package com.garrafen.licenses;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LicenseFile {

    private final File path;
    private final boolean loaded;
    private final String error;
    private final List<LicenseEvaluation> evaluations;

    private final List<LicenseAssignment> assignments;

    private LicenseFile(String path,
            boolean loaded,
            String error,
            List<LicenseEvaluation> evaluations,
            List<LicenseAssignment> assignments) {
        // The string is wrapped in a File without touching the file system, so a path that doesn't
        // exist is still accepted; a null path throws NullPointerException.
        this.path = new File(path);
        this.loaded = loaded;
        this.error = error;
        this.evaluations = evaluations;
        this.assignments = assignments;

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LicenseFile:").append('\n');
        sb.append("         path: ").append(path).append('\n');
        sb.append("       loaded: ").append(loaded).append('\n');
        // error is appended as is, so a null shows as the text null.
        sb.append("        error: ").append(error).append('\n');
        sb.append("  evaluations: ").append('\n');
        for (LicenseEvaluation ev : evaluations) {
            sb.append(ev);
        }
        sb.append("  assignments: ").append('\n');
        for (LicenseAssignment as : assignments) {
            sb.append(as);
        }
        return sb.toString();
    }

    public File getPath() {
        return path;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getError() {
        return error;
    }

    public List<LicenseEvaluation> getEvaluations() {
        return new ArrayList<>(evaluations);
    }

    public List<LicenseAssignment> getAssignments() {
        return new ArrayList<>(assignments);
    }
}
