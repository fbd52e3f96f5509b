/*
 * Stand-in for the maker's ProScript Java library: finds the attached pads and tells listeners
 * when one attaches or drops off. The pads are simulated.
 *
 * System property proscript.pads: a comma-separated list of the pads attached at start, in order
 * (default "current"; empty for none):
 *   current  vendor 18fb, product 0020, firmware 3.6.4, 240x64 grayscale display (4 bits),
 *            digitizer 96x26 mm, card reader with preamble support (capabilities 0x81), screens
 *            support, ProScript output, no serial number yet, a valid error-correction table
 *   old      vendor 18fb, product 0001, firmware 3.4.61, 240x64 black and white display, no card
 *            reader; it cannot report capabilities (getCapabilities gives null), its serial is
 *            OLD0000n, and it has no error-correction table yet (last error 0x11)
 * Pad n (from 1) is at path usb:1-n with the UUID nameUUIDFromBytes("proscript stand-in <kind>
 * pad <n-1>"), so e.g. "current,old" gives usb:1-1 and usb:1-2. An unknown name makes
 * getAttachedDevices throw IOException.
 *
 * Pads stay attached for the life of the process, except after a firmware update or an unplug
 * line in the swipe file (see Device).
 * Notifications come on a thread of their own.
 */
package com.garrafen.proscript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceManager {

    private static final String VERSION = "1.0.0-standin";
    /** The Device of each pad, by its index, while it is attached, else null. */
    private static final List<Device> ATTACHED = new ArrayList<>();
    private static final List<DeviceNotificationListener> LISTENERS =
            new CopyOnWriteArrayList<>();
    private static String badName;

    static {
        for (String name : System.getProperty("proscript.pads", "current").split(",")) {
            Pad pad = Pad.create(name.trim(), ATTACHED.size());
            if (pad != null) {
                ATTACHED.add(new Device(pad));
            } else if (!name.isBlank() && badName == null) {
                badName = name.trim();
            }
        }
    }

    private DeviceManager() {
    }

    public static Device[] getAttachedDevices() throws IOException {
        if (badName != null) {
            throw new IOException("Unknown pad in proscript.pads: " + badName);
        }
        synchronized (ATTACHED) {
            return ATTACHED.stream().filter(d -> d != null).toArray(Device[]::new);
        }
    }

    public static void registerDeviceListener(DeviceNotificationListener listener) {
        LISTENERS.add(listener);
    }

    /** The version of this stand-in. */
    public static String getWrapperVersion() {
        return VERSION;
    }

    /**
     * The pad drops off now and comes back as a new Device after awayMillis, as after new firmware
     * or when a person pulls the cable and plugs it in again.
     */
    static void restart(Device old, Pad pad, long awayMillis) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(200);
                synchronized (ATTACHED) {
                    ATTACHED.set(pad.index, null);
                }
                old.detach();
                for (DeviceNotificationListener l : LISTENERS) {
                    l.receiveDeviceDetachedNotification(pad.path, old);
                }
                Thread.sleep(awayMillis);
                Device back = new Device(pad);
                synchronized (ATTACHED) {
                    ATTACHED.set(pad.index, back);
                }
                for (DeviceNotificationListener l : LISTENERS) {
                    l.receiveDeviceAttachedNotification(pad.path, back);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "ProScript hot-plug " + pad.path);
        t.setDaemon(true);
        t.start();
    }
}
