package com.garrafen.licenses.nativelib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pulls a platform-specific native library out of the jar into a directory and loads it.
 */
public class NativeLoader {

    private static String OS_NAME;
    private static String DYNLIB_EXT;
    private static String ARCHITECTURE;

    static {
        // Any "win" substring counts as Windows. Unrecognised systems fall back to the ".so"
        // extension under the name "unknown".
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            OS_NAME = "windows";
            DYNLIB_EXT = ".dll";
        } else if (os.contains("mac")) {
            OS_NAME = "mac";
            DYNLIB_EXT = ".dylib";
        } else if (os.contains("nux")) {
            OS_NAME = "linux";
            DYNLIB_EXT = ".so";
        } else {
            OS_NAME = "unknown";
            DYNLIB_EXT = ".so";
        }

        // Any architecture string containing "64" is treated as 64-bit. For example, "amd64" gives
        // "-x64".
        if (System.getProperty("os.arch").contains("64")) {
            ARCHITECTURE = "64";
        } else {
            ARCHITECTURE = "32";
        }
    }

    private static final String LIBRARY_NAME = "liblicense";

    public static void load() throws IOException {
        //This is the path to the library inside the jar
        String libNameExt = LIBRARY_NAME + "-" + OS_NAME + "-x" + ARCHITECTURE + DYNLIB_EXT;
        // When this property is set, that directory is used and reused between runs instead of a
        // new temporary one.
        String libPath = System.getProperty("library.licenselib.directory");
        File tmpDir = libPath != null ? new File(libPath) : createTemporaryDirectory();

        File tmp = new File(tmpDir + System.getProperty("file.separator") + libNameExt);
        // An existing file is loaded as-is and never replaced.
        if (!tmp.exists()) {
            // The resource name is relative, so it resolves inside this class's package in the
            // jar.
            try (InputStream is = NativeLoader.class.getResourceAsStream(libNameExt);
                    OutputStream os = new FileOutputStream(tmp)) {
                if (is == null) {
                    throw new FileNotFoundException("Could not find file: " + libNameExt);
                }
                int bytesRead;
                byte[] buffer = new byte[2048];
                while ((bytesRead = is.read(buffer)) >= 0) {
                    os.write(buffer, 0, bytesRead);
                }
                // Only a file extracted in this run is deleted at exit.
                tmp.deleteOnExit();
            } catch (IOException e) {
                // A missing resource or a failed copy leaves no empty or partial file for a later
                // run to load.
                tmp.delete();
                throw e;
            }
        }

        //Now we know it's safe to load the library
        System.load(tmp.getAbsolutePath());
    }

    /**
     * This method creates a directory in the temporary directory of the System,
     * it deletes the directory as soon as the JVM quits and it does not delete
     * its contents.
     *
     * @return the created directory
     * @throws IOException if the directory could not be created
     */
    private static File createTemporaryDirectory() throws IOException {
        // A unique temporary file is created and then replaced by a directory of the same name, so
        // the directory name is unique.
        File tmp = File.createTempFile("scriptellicensejni", System.currentTimeMillis() + "");
        if (!tmp.delete()) {
            throw new IOException("Couldn't create temporary file at: " + tmp.getAbsolutePath());
        }
        if (!tmp.mkdir()) {
            throw new IOException("Couldn't create temporary directory at: " + tmp.getAbsolutePath());
        }

        // The directory is removed at exit only if it is empty by then, so deletion of the
        // extracted file must come first.
        tmp.deleteOnExit();

        return tmp;
    }
}
