/*
 * Static entry point to the native license library: loading the class loads the library, and the
 * native methods cover license files, version data and device UUIDs.
 */
package com.garrafen.licenses;

import com.garrafen.licenses.nativelib.NativeLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseManager {

    static {
        try {
            NativeLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static native List<LicenseFile> getLicenses();

    public static native List<File> getLicensePath();

    public static native String getVersion();

    public static native String getBuildDate();

    public static native void addDeviceUuid(String deviceUuid);

    public static native void removeDeviceUuid(String deviceUuid);

    public static native void removeAllDevices();

    public static native boolean hasDevice(String deviceUuid);
}
