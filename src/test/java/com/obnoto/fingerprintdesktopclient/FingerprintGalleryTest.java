/*
 * Checks FingerprintGallery against the AttendanceId rows that the database holds, counted with a
 * JPQL query through Main.emf. Templates are captured from seeded fingers with Scans.template
 * before they are used. newRun builds a second gallery through the private constructor and
 * initializes it, so what it holds can only come from the database. The singleton and the
 * in-memory database outlive each test, so each test starts with overrideFingerprints or clear.
 */
package com.obnoto.fingerprintdesktopclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnoto.fingerprintdesktopclient.pojo.AttendanceId;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

class FingerprintGalleryTest {

    private static final String PREFIX = FingerprintGallery.ATTENDANCE_ID_PREFIX;

    @Test
    void overriddenFingerprintsAndChipNumbersLoadInNewRun() throws Exception {
        Path scans = Scans.setUp();
        String ann = Scans.template(scans, 41);
        String bob = Scans.template(scans, 42);
        // Overriding replaces every earlier row, so old-chip must be gone after the second call.
        FingerprintGallery.get().overrideFingerprints(List.of(new AttendanceId("old-chip", "9", "Old", "")));
        FingerprintGallery.get().overrideFingerprints(List.of(new AttendanceId(PREFIX + ann, "1", "Ann", ""),
                new AttendanceId(PREFIX + ann, "1", "Ann", ""), new AttendanceId(PREFIX + bob, "2", "Bob", ""),
                new AttendanceId("chip-7", "3", "Cid", "")));
        // The duplicate Ann row is stored as well, giving four rows.
        assertEquals(4, rows());

        FingerprintGallery newRun = newRun();
        // A reload holds two fingerprints, Ann and Bob; Cid's chip number appears only through
        // getAttendanceIdByChipNumber, so person 3 has an empty list.
        assertEquals(2, newRun.getAttendanceIds().size());
        assertEquals("Bob", newRun.getAttendanceIds("2").get(0).getPersonName());
        assertEquals(List.of(), newRun.getAttendanceIds("3"));
        assertEquals("Cid", newRun.getAttendanceIdByChipNumber("chip-7").getPersonName());
        assertNull(newRun.getAttendanceIdByChipNumber("old-chip"));
        // A fresh capture of seed 41 must match Ann, while seed 43 was never stored and yields
        // null.
        assertEquals("Ann", newRun.identify(FingerprintUtils.deserializeFmd(Scans.template(scans, 41))).getPersonName());
        assertNull(newRun.identify(FingerprintUtils.deserializeFmd(Scans.template(scans, 43))));
    }

    @Test
    void addAndRemoveTouchMemoryAndDatabase() throws Exception {
        Path scans = Scans.setUp();
        String ann = Scans.template(scans, 51);
        String bob = Scans.template(scans, 52);
        FingerprintGallery gallery = FingerprintGallery.get();
        gallery.overrideFingerprints(List.of(new AttendanceId(PREFIX + ann, "1", "Ann", ""),
                new AttendanceId(PREFIX + ann, "1", "Ann", ""), new AttendanceId("chip-8", "3", "Cid", "")));
        // The prefix followed by text that is not a template is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> gallery.addFingerprint(new AttendanceId(PREFIX + "no template", "4", "Dan", "")));
        assertTrue(gallery.addFingerprint(new AttendanceId(PREFIX + bob, "2", "Bob", "")));
        assertFalse(gallery.addFingerprint(new AttendanceId(PREFIX + bob, "2", "Bob", "")));
        // Three overridden rows plus one for each of the two add calls, whatever they returned,
        // make five.
        assertEquals(5, rows());
        assertEquals("Bob", gallery.identify(FingerprintUtils.deserializeFmd(bob)).getPersonName());

        assertTrue(gallery.removeFingerprint(new AttendanceId(PREFIX + bob, "2", "Bob", "")));
        assertFalse(gallery.removeFingerprint(new AttendanceId(PREFIX + bob, "2", "Bob", "")));
        assertEquals(4, rows());
        // Matching goes by fingerprint, not by the stored string: a new capture of seed 51 removes
        // both Ann rows, taking the count from 4 to 2.
        assertTrue(gallery.removeMatchingFingerprints(new AttendanceId(PREFIX + Scans.template(scans, 51), "1", "Ann", "")));
        assertFalse(gallery.removeMatchingFingerprints(new AttendanceId(PREFIX + ann, "1", "Ann", "")));
        assertEquals(List.of(), gallery.getAttendanceIds());
        assertEquals(2, rows());

        // clear reports false with no fingerprints left in memory, yet it still drops the chip
        // entry and every remaining row.
        assertFalse(gallery.clear());
        assertNull(gallery.getAttendanceIdByChipNumber("chip-8"));
        assertEquals(0, rows());
    }

    private static FingerprintGallery newRun() throws Exception {
        Constructor<FingerprintGallery> constructor = FingerprintGallery.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        FingerprintGallery gallery = constructor.newInstance();
        gallery.initialize();
        return gallery;
    }

    private static long rows() {
        EntityManager entityManager = Main.emf.createEntityManager();
        try {
            return entityManager.createQuery("SELECT COUNT(ent) FROM AttendanceId ent", Long.class).getSingleResult();
        } finally {
            entityManager.close();
        }
    }

}
