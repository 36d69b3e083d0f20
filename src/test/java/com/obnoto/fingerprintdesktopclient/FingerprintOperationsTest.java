/*
 * Runs EnrollOperation and IdentifyOperation against scan files laid in order in a fresh folder,
 * collecting progress events through listeners and results through CompletableFutures. The event
 * lists are synchronized because they are filled while the test thread reads them. Failures arrive
 * as the cause of an ExecutionException from the result future. Each test ends by checking how an
 * operation finishes: with a result, with a failure message, or with a final event whose upcoming
 * task is OPERATION_END.
 */
package com.obnoto.fingerprintdesktopclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnoto.fingerprintdesktopclient.FingerprintUtils.FingerprintScanErrorType;
import com.obnoto.fingerprintdesktopclient.FingerprintUtils.FingerprintScanException;
import com.obnoto.fingerprintdesktopclient.pojo.AttendanceId;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FingerprintOperationsTest {

    @Test
    void enrollTakesFourGoodScansAndRescansPoorOne() throws Exception {
        Path scans = Scans.setUp();
        FingerprintGallery.get().clear();
        EnrollOperation enrollOperation = new EnrollOperation(UareUManager.get().openReader());
        List<FingerprintEvent> events = Collections.synchronizedList(new ArrayList<>());
        enrollOperation.addProgressListener(events::add);
        CompletableFuture<EnrollOperation.EnrollOperationResult> future = enrollOperation.execute();
        // A second execute while the first is running throws IllegalStateException.
        assertThrows(IllegalStateException.class, enrollOperation::execute);
        // Five scans: the blank one is refused for quality and the operation asks again, so the
        // four shifted views of seed 21 complete the enrollment.
        Scans.drop(scans, Scans.finger(21, 0), Scans.blank(), Scans.finger(21, 2), Scans.finger(21, 4), Scans.finger(21, 6));

        String attendanceId = future.get(60, TimeUnit.SECONDS).getAttendanceId();
        assertNotNull(FingerprintUtils.deserializeFmd(attendanceId));
        // Exactly one failed event carries an INSUFFICIENT_SCAN_QUALITY error, the one for the
        // blank scan.
        assertEquals(1, events.stream().filter(event -> !event.isSuccess()
                && ((FingerprintScanException) event.getData("error")).getType() == FingerprintScanErrorType.INSUFFICIENT_SCAN_QUALITY).count());
        FingerprintEvent last = events.get(events.size() - 1);
        // The last event announces OPERATION_END and carries the same attendanceId that the result
        // holds.
        assertEquals(FingerprintTaskType.OPERATION_END, last.getUpcommingTask());
        assertEquals(attendanceId, last.getData("attendanceId"));
    }

    @Test
    void enrollFailsForKnownFingerAndOnInterrupt() throws Exception {
        Path scans = Scans.setUp();
        FingerprintGallery.get().overrideFingerprints(List.of(new AttendanceId(
                FingerprintGallery.ATTENDANCE_ID_PREFIX + Scans.template(scans, 22), "1", "Ann", "")));
        // Seed 22 is already in the gallery, so four views of it fail with "Fingerprint already
        // enrolled".
        CompletableFuture<EnrollOperation.EnrollOperationResult> known = new EnrollOperation(UareUManager.get().openReader()).execute();
        Scans.drop(scans, Scans.finger(22, 1), Scans.finger(22, 3), Scans.finger(22, 5), Scans.finger(22, 7));
        ExecutionException failure = assertThrows(ExecutionException.class, () -> known.get(60, TimeUnit.SECONDS));
        assertEquals("Fingerprint already enrolled", failure.getCause().getMessage());

        EnrollOperation interrupted = new EnrollOperation(UareUManager.get().openReader());
        CompletableFuture<Void> scanning = new CompletableFuture<>();
        interrupted.addProgressListener(event -> scanning.complete(null));
        CompletableFuture<EnrollOperation.EnrollOperationResult> future = interrupted.execute();
        // The first progress event shows the operation is running before it is interrupted.
        scanning.get(60, TimeUnit.SECONDS);
        interrupted.interrupt();
        failure = assertThrows(ExecutionException.class, () -> future.get(60, TimeUnit.SECONDS));
        assertEquals("Enroll interrupted", failure.getCause().getMessage());
        // Capturing seed 23 must still work, which needs the interrupted operation to have stopped
        // capturing.
        assertNotNull(Scans.template(scans, 23));
    }

    @Test
    void identifyReportsEachScanUntilInterrupted() throws Exception {
        Path scans = Scans.setUp();
        AttendanceId ann = new AttendanceId(FingerprintGallery.ATTENDANCE_ID_PREFIX + Scans.template(scans, 31), "1", "Ann", "");
        FingerprintGallery.get().overrideFingerprints(List.of(ann));
        IdentifyOperation identifyOperation = new IdentifyOperation(UareUManager.get().openReader());
        List<FingerprintEvent> events = Collections.synchronizedList(new ArrayList<>());
        identifyOperation.addProgressListener(events::add);
        CompletableFuture<IdentifyOperation.IdentifyOperationResult> future = identifyOperation.execute();
        Scans.drop(scans, Scans.blank(), Scans.finger(32, 0), Scans.finger(31, 4));
        // Nine events cover the three scans: blank fails at PROCESS_FINGERPRINT_SCAN (index 2),
        // seed 32 fails at SEARCH_FINGERPRINT (index 5), and seed 31 moved by 4 finds Ann (index
        // 8).
        Scans.await(() -> events.size() == 9);
        identifyOperation.interrupt();
        assertThrows(ExecutionException.class, () -> future.get(60, TimeUnit.SECONDS));
        assertNotNull(Scans.template(scans, 33));

        StringBuilder performed = new StringBuilder();
        events.forEach(event -> performed.append(event.getPerformedTask()).append(event.isSuccess() ? " " : "! "));
        // The tenth event, a failed SCAN_FINGERPRINT at index 9, comes from the scan pending when
        // the interrupt arrived and announces OPERATION_END.
        assertEquals("OPERATION_BEGIN SCAN_FINGERPRINT PROCESS_FINGERPRINT_SCAN! "
                + "SCAN_FINGERPRINT PROCESS_FINGERPRINT_SCAN SEARCH_FINGERPRINT! "
                + "SCAN_FINGERPRINT PROCESS_FINGERPRINT_SCAN SEARCH_FINGERPRINT SCAN_FINGERPRINT! ", performed.toString());
        assertEquals(FingerprintScanErrorType.INSUFFICIENT_SCAN_QUALITY, ((FingerprintScanException) events.get(2).getData("error")).getType());
        assertEquals(FingerprintScanErrorType.UNRECOGNIZED_FINGERPRINT, ((FingerprintScanException) events.get(5).getData("error")).getType());
        assertEquals(ann, events.get(8).getData("fingerprint"));
        assertEquals(FingerprintTaskType.OPERATION_END, events.get(9).getUpcommingTask());
    }

}
