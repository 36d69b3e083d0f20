/*
 * Enrolls one finger on a fingerprint reader in a background thread and completes a future with
 * the enrollment template serialized as a string. The engine's enrollment routine pulls
 * pre-enrollment templates from a callback. Each callback call captures images until one passes
 * the NFIQ quality check, then turns it into a template. Progress and failures are reported
 * through recordOperationSuccess and recordOperationFailure with a task type, so listeners can
 * follow each scan. A finger that the gallery already identifies is rejected. execute may be
 * called once, and interrupt cancels a running enrollment.
 */
package com.obnoto.fingerprintdesktopclient;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Quality;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUGlobal;
import com.obnoto.fingerprintdesktopclient.pojo.AttendanceId;
import com.obnoto.fingerprintdesktopclient.utils.TranslateUtil;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class EnrollOperation extends FingerprintOperation<EnrollOperation.EnrollOperationResult> {

    /**
     * Carries the serialized enrollment template, which is used as the attendance id.
     */
    public static class EnrollOperationResult {

        private final String attendanceId;

        public EnrollOperationResult(String attendanceId) {
            this.attendanceId = attendanceId;
        }

        public String getAttendanceId() {
            return attendanceId;
        }

    }

    private class EnrollThread extends Thread {

        /**
         * The enrollment callback cannot throw, so it stores its error here and returns null. run
         * then rethrows this error after CreateEnrollmentFmd returns null.
         */
        private Exception callbackError;

        @Override
        public void run() {
            this.setName("Enroll Thread");
            try {
                // Reader calls in this class go through the UareU dedicated thread pool. Capture
                // uses the first resolution the reader reports.
                Reader.Capabilities readerCapabilities = UareUManager.get().callInDedicatedThreadPool(() -> reader.GetCapabilities()).get();
                int readerResolution = readerCapabilities.resolutions[0];
                Engine engine = UareUGlobal.GetEngine();
                Fmd enrollFmd = engine.CreateEnrollmentFmd(Fmd.Format.ISO_19794_2_2005, new Engine.EnrollmentCallback() {
                    @Override
                    public Engine.PreEnrollmentFmd GetFmd(Fmd.Format format) {
                        try {
                            // Announced at the start of each callback call, so the user is
                            // prompted once for every scan the engine asks for.
                            recordOperationSuccess(FingerprintTaskType.SCAN_FINGERPRINT);

                            Reader.CaptureResult captureResult = null;
                            while (!isInterrupted()) {
                                try {
                                    // CaptureAsync delivers its result through a callback. This
                                    // future bridges that callback so this thread can block on
                                    // out.get(). The pooled callable returns right after starting
                                    // the capture and is not awaited. A timeout of -1 is passed to
                                    // the capture.
                                    CompletableFuture<Reader.CaptureResult> out = new CompletableFuture<>();
                                    UareUManager.get().callInDedicatedThreadPool(new Callable<Reader.CaptureResult>() {
                                        @Override
                                        public Reader.CaptureResult call() throws Exception {
                                            try {
                                                reader.CaptureAsync(Fid.Format.ISO_19794_4_2005, Reader.ImageProcessing.IMG_PROC_DEFAULT, readerResolution, -1, new Reader.CaptureCallback() {
                                                    @Override
                                                    public void CaptureResultEvent(Reader.CaptureResult cr) {
                                                        out.complete(cr);
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                out.completeExceptionally(ex);
                                            }
                                            return null;
                                        }
                                    });
                                    captureResult = out.get();

                                    // Catches an interrupt that was flagged while the capture
                                    // completed and out.get() did not throw.
                                    checkIfInterrupted();

                                    recordOperationSuccess(FingerprintTaskType.PROCESS_FINGERPRINT_SCAN, Collections.singletonMap("image", captureResult.image.getViews()[0]));

                                    Quality quality = UareUGlobal.GetQuality();
                                    // Lower NFIQ scores mean better quality. With a limit of 3, a
                                    // score of 2 passes and a score of 3 throws a scan exception.
                                    int nfiqScore = quality.NfiqFid(captureResult.image, 0, Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
                                    if (nfiqScore >= REQUIRED_NFIQ_SCORE) {
                                        throw new FingerprintUtils.FingerprintScanException(TranslateUtil.get("insuffitient.fingerprint.quality"), FingerprintUtils.FingerprintScanErrorType.INSUFFICIENT_SCAN_QUALITY);
                                    }

                                    // The loop is left only by an accepted capture or an
                                    // interrupt.
                                    break;
                                } catch (Exception ex) {
                                    // Interrupts cancel the pending capture and leave the retry loop.
                                    // Every other error only causes another capture.
                                    if (ex instanceof InterruptedException) {
                                        // The pending capture is cancelled through the pool
                                        // without waiting. The interrupt is then rethrown so the
                                        // outer catch makes the callback return null.
                                        UareUManager.get().callInDedicatedThreadPool(() -> { reader.CancelCapture(); return null; });
                                        throw ex;
                                    }
                                    // Any other error, including low quality, is reported, and the
                                    // loop captures again.
                                    recordOperationFailure(FingerprintTaskType.SCAN_FINGERPRINT, ex);
                                }
                            }

                            // The loop can also end because the interrupt flag is set with no
                            // exception thrown. In that case captureResult may still be null, and
                            // this check throws before the result is used.
                            checkIfInterrupted();

                            Engine.PreEnrollmentFmd prefmd = new Engine.PreEnrollmentFmd();
                            prefmd.fmd = engine.CreateFmd(captureResult.image, Fmd.Format.ISO_19794_2_2005);
                            prefmd.view_index = 0;
                            return prefmd;

                        } catch (Exception ex) {
                            // An interrupt leaves callbackError null, so run reports the
                            // translated "enroll.interrupted" message instead.
                            if (!(ex instanceof InterruptedException)) {
                                callbackError = ex;
                            }
                            return null;
                        }
                    }
                });
                if (enrollFmd == null) {
                    throw callbackError == null ? new Exception(TranslateUtil.get("enroll.interrupted")) : callbackError;
                }

                recordOperationSuccess(FingerprintTaskType.ENROLL_FINGERPRINT);

                // A match against the already enrolled templates means this finger is enrolled,
                // and the enrollment fails.
                AttendanceId existingAttendanceId = FingerprintGallery.get().identify(enrollFmd);
                if (existingAttendanceId != null) {
                    throw new Exception(TranslateUtil.get("fingerprint.already.enrolled"));
                }
                String attendanceId = FingerprintUtils.serializeFmd(enrollFmd);

                recordOperationSuccess(FingerprintTaskType.OPERATION_END, Collections.singletonMap("attendanceId", attendanceId));

                future.complete(new EnrollOperationResult(attendanceId));

            } catch (Exception ex) {
                // Every failure path, including an interrupt, ends the operation with a recorded
                // OPERATION_END failure and an exceptionally completed future.
                recordOperationFailure(FingerprintTaskType.OPERATION_END, ex);
                future.completeExceptionally(ex);
            }
        }

        /**
         * Uses isInterrupted, which does not clear the flag, so later checks still see the
         * interrupt.
         */
        private void checkIfInterrupted() throws InterruptedException {
            if (isInterrupted()) {
                throw new InterruptedException();
            }
        }

    }

    /**
     * Scans whose NFIQ score is at or above this value are rejected as too poor.
     */
    public static final int REQUIRED_NFIQ_SCORE = 3;

    private final Reader reader;
    private final CompletableFuture<EnrollOperationResult> future = new CompletableFuture<>();

    private EnrollThread enrollThread;

    public EnrollOperation(Reader reader) {
        this.reader = reader;
    }

    @Override
    public synchronized CompletableFuture<EnrollOperationResult> execute() {
        if (enrollThread != null) {
            throw new IllegalStateException(TranslateUtil.get("operation.is.already.in.progress"));
        }
        enrollThread = new EnrollThread();
        enrollThread.start();
        return this.future;
    }

    /**
     * Does nothing before execute. During a run, it makes a blocked capture wait throw
     * InterruptedException, which cancels the capture and fails the future.
     */
    public void interrupt() {
        if (enrollThread != null) {
            enrollThread.interrupt();
        }
    }

}
