/*
 * Stand-in for the maker's native licence library (liblicense). The JNI functions in
 * src/main/c/liblicense.c hand their work to this class. It has no vendor key, so it cannot
 * verify a licence signature: every evaluation carries that reason and none is ever valid.
 *
 * Search path: the folder .garrafen/licenses under the user's home (user.home).
 *
 * Licence file format: every *.lic file in the search path is a Java properties file.
 *   assignments = 1,2                      ids of the assignments in the file
 *   assignment.<a>.orgId = 10              the organisation, an integer
 *   assignment.<a>.assignedBy = 7          the user who assigned it, an integer
 *   assignment.<a>.assignedDate = 2026-01-31  ISO date (yyyy-MM-dd)
 *   assignment.<a>.license.id = 3          the licence: id, name and description
 *   assignment.<a>.license.name = ...
 *   assignment.<a>.license.description = ...
 *   assignment.<a>.entitlements = <e>,...  entitlement ids, each with
 *   assignment.<a>.entitlement.<e>.type / .value / .description
 *   assignment.<a>.restrictions = <r>,...  restriction ids, each with
 *   assignment.<a>.restriction.<r>.type = device | computer | networkadapter | (anything else)
 *   assignment.<a>.restriction.<r>.description = ...
 *   assignment.<a>.restriction.<r>.uuid = ...           for device
 *   assignment.<a>.restriction.<r>.computerName / .computerDomain = ...   for computer
 *   assignment.<a>.restriction.<r>.macAddress = 00:11:22:33:44:55         for networkadapter
 * A file that cannot be read, or lacks a key, or holds a bad number or date, is reported as not
 * loaded with the error text.
 */
package liblicense;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.NetworkInterface;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class LicenseStandIn {

    static final String SIGNATURE_REASON =
            "The license signature cannot be verified: this license library has no vendor key";

    private static final Set<String> DEVICES = Collections.synchronizedSet(new HashSet<>());

    private LicenseStandIn() {
    }

    public static boolean addDeviceUuid(String uuid) {
        return DEVICES.add(uuid);
    }

    public static boolean removeDeviceUuid(String uuid) {
        return DEVICES.remove(uuid);
    }

    public static boolean removeAllDevices() {
        DEVICES.clear();
        return true;
    }

    public static boolean hasDevice(String uuid) {
        return DEVICES.contains(uuid);
    }

    public static List<File> getLicensePath() {
        return new ArrayList<>(List.of(new File(System.getProperty("user.home"), ".garrafen/licenses")));
    }

    public static List<Object> getLicenses() throws ReflectiveOperationException {
        List<Object> files = new ArrayList<>();
        for (File dir : getLicensePath()) {
            File[] lics = dir.listFiles((d, name) -> name.endsWith(".lic"));
            if (lics == null) {
                continue;
            }
            Arrays.sort(lics);
            for (File lic : lics) {
                files.add(readFile(lic));
            }
        }
        return files;
    }

    private static Object readFile(File lic) throws ReflectiveOperationException {
        List<Object> evaluations = new ArrayList<>();
        List<Object> assignments = new ArrayList<>();
        try (Reader in = new FileReader(lic)) {
            Properties p = new Properties();
            p.load(in);
            for (String a : ids(p, "assignments")) {
                Object assignment = assignment(p, "assignment." + a + ".", Integer.parseInt(a));
                assignments.add(assignment);
                evaluations.add(evaluate(p, "assignment." + a + ".", assignment));
            }
        } catch (IOException | IllegalArgumentException | java.time.DateTimeException ex) {
            return create("LicenseFile", lic.getPath(), false, ex.toString(), List.of(), List.of());
        }
        return create("LicenseFile", lic.getPath(), true, null, evaluations, assignments);
    }

    private static Object assignment(Properties p, String k, int id) throws ReflectiveOperationException {
        Object license = create("License", integer(p, k + "license.id"), get(p, k + "license.name"),
                p.getProperty(k + "license.description", ""));
        List<Object> entitlements = new ArrayList<>();
        for (String e : ids(p, k + "entitlements")) {
            String ek = k + "entitlement." + e + ".";
            entitlements.add(create("Entitlement", Integer.parseInt(e), get(p, ek + "type"), get(p, ek + "value"),
                    p.getProperty(ek + "description", "")));
        }
        List<Object> restrictions = new ArrayList<>();
        for (String r : ids(p, k + "restrictions")) {
            String rk = k + "restriction." + r + ".";
            String type = get(p, rk + "type");
            String description = p.getProperty(rk + "description", "");
            int rid = Integer.parseInt(r);
            switch (type) {
                case "device":
                    restrictions.add(create("DeviceRestriction", rid, id, kind("DEVICE"), type, description,
                            get(p, rk + "uuid")));
                    break;
                case "computer":
                    restrictions.add(create("ComputerRestriction", rid, id, kind("COMPUTER"), type, description,
                            get(p, rk + "computerName"), get(p, rk + "computerDomain")));
                    break;
                case "networkadapter":
                    restrictions.add(create("NetworkAdapterRestriction", rid, id, kind("NETWORK_ADAPTER"), type,
                            description, get(p, rk + "macAddress")));
                    break;
                default:
                    restrictions.add(create("UnknownRestriction", rid, id, kind("UNKNOWN"), type, description));
            }
        }
        long date = LocalDate.parse(get(p, k + "assignedDate")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return create("LicenseAssignment", id, integer(p, k + "orgId"), integer(p, k + "assignedBy"), date, license,
                entitlements, restrictions);
    }

    /** Checks each restriction of the assignment against this machine and the added devices. */
    private static Object evaluate(Properties p, String k, Object assignment) throws ReflectiveOperationException {
        List<String> reasons = new ArrayList<>();
        for (String r : ids(p, k + "restrictions")) {
            String rk = k + "restriction." + r + ".";
            String type = p.getProperty(rk + "type");
            if (type.equals("device")) {
                String uuid = p.getProperty(rk + "uuid");
                if (!hasDevice(uuid)) {
                    reasons.add("Restriction " + r + ": device " + uuid + " is not attached");
                }
            } else if (type.equals("computer")) {
                String name = p.getProperty(rk + "computerName");
                String domain = p.getProperty(rk + "computerDomain");
                String[] here = computer();
                if (!name.equalsIgnoreCase(here[0]) || !domain.equalsIgnoreCase(here[1])) {
                    reasons.add("Restriction " + r + ": this computer is " + here[0] + " in domain '" + here[1]
                            + "', not " + name + " in domain '" + domain + "'");
                }
            } else if (type.equals("networkadapter")) {
                String mac = p.getProperty(rk + "macAddress");
                if (!macAddresses().contains(normalMac(mac))) {
                    reasons.add("Restriction " + r + ": no network adapter of this computer has address " + mac);
                }
            } else {
                reasons.add("Restriction " + r + ": unknown restriction type " + type);
            }
        }
        reasons.add(SIGNATURE_REASON);
        return create("LicenseEvaluation", false, new ArrayList<>(), reasons, assignment);
    }

    /** This machine's short host name and its domain (the rest of the full name). */
    private static String[] computer() {
        String host = hostName();
        int dot = host.indexOf('.');
        return dot < 0 ? new String[] {host, ""} : new String[] {host.substring(0, dot), host.substring(dot + 1)};
    }

    /** The host name, read by the native library (gethostname), since the resolver may not know it. */
    private static native String hostName();

    private static Set<String> macAddresses() {
        Set<String> macs = new HashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hw) {
                        sb.append(String.format("%02X", b));
                    }
                    macs.add(sb.toString());
                }
            }
        } catch (IOException ex) {
            // No adapters can be listed, so none matches.
        }
        return macs;
    }

    private static String normalMac(String mac) {
        return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    private static List<String> ids(Properties p, String key) {
        String list = get(p, key).trim();
        return list.isEmpty() ? List.of() : Arrays.asList(list.split("\\s*,\\s*"));
    }

    private static String get(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("missing key " + key);
        }
        return value;
    }

    private static int integer(Properties p, String key) {
        return Integer.parseInt(get(p, key).trim());
    }

    private static Object kind(String name) throws ClassNotFoundException {
        return Enum.valueOf(Class.forName("com.garrafen.licenses.RestrictionType").asSubclass(Enum.class), name);
    }

    /** Builds a LicenseLib object through its private constructor, as the native library does. */
    private static Object create(String className, Object... args) throws ReflectiveOperationException {
        Class<?> cls = Class.forName("com.garrafen.licenses." + className);
        Constructor<?> c = cls.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return c.newInstance(args);
    }
}
