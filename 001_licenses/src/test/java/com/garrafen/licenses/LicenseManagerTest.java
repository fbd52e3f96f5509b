/*
 * Tests LicenseManager against licence files written under a temporary home folder. setUp points
 * user.home at that folder, creates .garrafen/licenses inside it and clears the registered
 * devices, so each test sees only its own files and no devices. The evaluation helper requires
 * exactly one loaded file and returns its first evaluation, so tests can check the reasons, the
 * validity and the parsed assignment.
 */
package com.garrafen.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LicenseManager with the native licence stand-in loaded as NativeLoader loads it. */
class LicenseManagerTest {

    /**
     * The same UUID is written into a device restriction and registered with LicenseManager, so
     * the restriction is met only while this device is added.
     */
    private static final String UUID = "6f1c2a9e-1111-2222-3333-444455556666";

    @TempDir
    Path home;

    private Path dir;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("user.home", home.toString());
        dir = Files.createDirectories(home.resolve(".garrafen/licenses"));
        // Registered devices outlive a single test, so without this a device added by one test
        // would meet the device restriction of the next.
        LicenseManager.removeAllDevices();
    }

    private void write(String name, String... lines) throws Exception {
        Files.write(dir.resolve(name), List.of(lines));
    }

    private LicenseEvaluation evaluation() {
        List<LicenseFile> files = LicenseManager.getLicenses();
        assertEquals(1, files.size());
        // getError is the assertion message, so a failure shows why the file did not load.
        assertTrue(files.get(0).isLoaded(), files.get(0).getError());
        return files.get(0).getEvaluations().get(0);
    }

    @Test
    void licenceFileInSearchPathIsEvaluatedWithAReasonPerUnmetRestriction() throws Exception {
        // The file has four restrictions: a device UUID that is never added, computer nowhere, a
        // MAC address and type dongle, which should parse as UnknownRestriction. No signature key
        // is written. The test expects one reason per restriction plus one for the signature, five
        // in all, in restriction order with the signature last.
        write("site.lic", "assignments=7", "assignment.7.orgId=3", "assignment.7.assignedBy=9",
                "assignment.7.assignedDate=2026-01-31", "assignment.7.license.id=1", "assignment.7.license.name=Pro",
                "assignment.7.entitlements=1", "assignment.7.entitlement.1.type=signing",
                "assignment.7.entitlement.1.value=on", "assignment.7.restrictions=1,2,3,4",
                "assignment.7.restriction.1.type=device", "assignment.7.restriction.1.uuid=" + UUID,
                "assignment.7.restriction.2.type=computer", "assignment.7.restriction.2.computerName=nowhere",
                "assignment.7.restriction.2.computerDomain=example", "assignment.7.restriction.3.type=networkadapter",
                "assignment.7.restriction.3.macAddress=02:00:00:00:00:01", "assignment.7.restriction.4.type=dongle");

        assertEquals(List.of(dir.toFile()), LicenseManager.getLicensePath());
        LicenseEvaluation eval = evaluation();
        assertFalse(eval.isValid());
        // The assignment lists a signing entitlement, but an invalid evaluation should grant none.
        // The entitlement is still read into the assignment, as checked below.
        assertTrue(eval.getEntitlements().isEmpty());
        List<String> reasons = eval.getReasons();
        assertEquals(5, reasons.size(), reasons.toString());
        assertTrue(reasons.get(0).contains(UUID));
        assertTrue(reasons.get(1).contains("nowhere"));
        assertTrue(reasons.get(2).contains("02:00:00:00:00:01"));
        assertTrue(reasons.get(3).contains("dongle"));
        assertTrue(reasons.get(4).contains("signature"));
        LicenseAssignment assignment = eval.getAssignment();
        assertEquals("signing", assignment.getEntitlements().get(0).getType());
        assertInstanceOf(UnknownRestriction.class, assignment.getRestrictions().get(3));
        assertEquals(RestrictionType.COMPUTER, assignment.getRestrictions().get(1).getRestrictionType());
    }

    @Test
    void addedDeviceMeetsItsRestrictionButTheSignatureStillFails() throws Exception {
        // An empty entitlements value must not make the file fail to load. With the single device
        // restriction met, the signature reason is the only one expected.
        write("device.lic", "assignments=1", "assignment.1.orgId=3", "assignment.1.assignedBy=9",
                "assignment.1.assignedDate=2026-01-31", "assignment.1.license.id=1", "assignment.1.license.name=Pro",
                "assignment.1.entitlements=", "assignment.1.restrictions=1",
                "assignment.1.restriction.1.type=device", "assignment.1.restriction.1.uuid=" + UUID);

        LicenseManager.addDeviceUuid(UUID);
        assertTrue(LicenseManager.hasDevice(UUID));
        LicenseEvaluation eval = evaluation();
        assertEquals(1, eval.getReasons().size());
        assertTrue(eval.getReasons().get(0).contains("signature"));
        assertFalse(eval.isValid());

        LicenseManager.removeDeviceUuid(UUID);
        assertFalse(LicenseManager.hasDevice(UUID));
        // Removing the device brings its reason back beside the signature one: 1 + 1 = 2.
        assertEquals(2, evaluation().getReasons().size());
    }

    @Test
    void unreadableOrUnparsableFilesAreReportedAsNotLoaded() throws Exception {
        // A folder named like a licence file is listed but cannot be read, and its error should
        // name it.
        Files.createDirectory(dir.resolve("a-folder.lic"));
        // The file declares assignment 1 but gives none of its keys, so its error should report a
        // missing assignment.1. key.
        write("b-missing.lic", "assignments=1");
        write("c-ignored.txt", "not a licence");

        List<LicenseFile> files = LicenseManager.getLicenses();
        // The .txt file is not listed, and the two .lic entries come back in name order, a before
        // b.
        assertEquals(2, files.size());
        assertEquals(new File(dir.toFile(), "a-folder.lic"), files.get(0).getPath());
        assertFalse(files.get(0).isLoaded());
        assertTrue(files.get(0).getError().contains("a-folder.lic"), files.get(0).getError());
        assertFalse(files.get(1).isLoaded());
        assertTrue(files.get(1).getError().contains("missing key assignment.1."), files.get(1).getError());
    }
}
