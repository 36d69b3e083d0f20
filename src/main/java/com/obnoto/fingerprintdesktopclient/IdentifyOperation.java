/*
 * Runs continuous identification on one background thread. Each pass captures an image through
 * UareUManager's dedicated pool, rejects poor-quality scans, builds a template and looks it up in
 * FingerprintGallery, reporting each step as a progress event. The loop runs until the thread is
 * interrupted; the future then completes with the match count or fails. Recoverable scan errors
 * are reported as failures and the next scan starts, while empty or unknown scan errors end the
 * operation.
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
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentifyOperation extends
		FingerprintOperation<IdentifyOperation.IdentifyOperationResult> {

	/**
	 * NFIQ scores at or above this value are rejected as insufficient quality, so only lower
	 * scores go on to matching.
	 */
	public static final int REQUIRED_NFIQ_SCORE = 3;

	/**
	 * Incremented once per successful match for the whole life of the thread. Callers read it from
	 * the completed future.
	 */
	public static class IdentifyOperationResult {
		private int identificationCount;

		public int getIdentificationCount() {
			return identificationCount;
		}
	}

	private class IdentifyThread extends Thread {

		private final IdentifyOperationResult result = new IdentifyOperationResult();

		@Override
		public void run() {
			setName("Identify thread");
			try {
				// Reader calls go through the dedicated pool, and get blocks this thread until
				// they finish. Only the first listed resolution is used for capture.
				Reader.Capabilities readerCapabilities = UareUManager.get()
						.callInDedicatedThreadPool(
								() -> reader.GetCapabilities()).get();
				int readerResolution = readerCapabilities.resolutions[0];
				recordOperationSuccess(FingerprintTaskType.SCAN_FINGERPRINT);

				while (!isInterrupted()) {
					try {
						// scan result
						CompletableFuture<Reader.CaptureResult> out = new CompletableFuture<>();
						UareUManager.get().callInDedicatedThreadPool(
								new Callable<Reader.CaptureResult>() {
									@Override
									public Reader.CaptureResult call() throws Exception {
										try {
											reader.CaptureAsync(
													Fid.Format.ISO_19794_4_2005,
													Reader.ImageProcessing.IMG_PROC_DEFAULT,
													readerResolution, -1,
													new Reader.CaptureCallback() {
														@Override
														public void CaptureResultEvent(
																Reader.CaptureResult cr) {
															// A missing or view-less capture completes with
															// EMPTY_SCAN, which the catch below rethrows, ending
															// the operation.
															if (cr == null
																	|| cr.image == null
																	|| cr.image
																			.getViews() == null
																	|| cr.image
																			.getViews().length == 0) {
																out.completeExceptionally(new FingerprintUtils.FingerprintScanException(
																		"NULL or Empty capture result",
																		FingerprintUtils.FingerprintScanErrorType.EMPTY_SCAN));
															} else {
																out.complete(cr);
															}
														}
													});
										} catch (Exception ex) {
											out.completeExceptionally(ex);
										}
										return null;
									}
								});
						// Blocks until the callback fires; an interrupt here throws
						// InterruptedException, cancels the capture and ends the thread.
						Reader.CaptureResult captureResult = out.get();
						// Catches an interrupt that arrived after the capture finished, before any
						// further processing.
						checkIfInterrupted();
						// Listeners receive the first image view under the key image.
						recordOperationSuccess(
								FingerprintTaskType.PROCESS_FINGERPRINT_SCAN,
								Collections.singletonMap("image",
										captureResult.image.getViews()[0]));
						// check scan quality
						Quality quality = UareUGlobal.GetQuality();
						int nfiqScore = quality.NfiqFid(captureResult.image, 0,
								Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
						if (nfiqScore >= REQUIRED_NFIQ_SCORE) {
							throw new FingerprintUtils.FingerprintScanException(TranslateUtil.get("insuffitient.fingerprint.quality"),
									FingerprintUtils.FingerprintScanErrorType.INSUFFICIENT_SCAN_QUALITY);
						}
						// create fmd
						Engine engine = UareUGlobal.GetEngine();
						Fmd fmd = engine.CreateFmd(captureResult.image,
								Fmd.Format.ISO_19794_2_2005);
						recordOperationSuccess(FingerprintTaskType.SEARCH_FINGERPRINT);
						// find matching fingerprint
						AttendanceId attendanceId = FingerprintGallery.get()
								.identify(fmd);
						// A match raises the count and reports the AttendanceId under fingerprint,
						// returning to SCAN_FINGERPRINT. No match throws UNRECOGNIZED_FINGERPRINT,
						// which is reported below and then scanning continues.
						if (attendanceId != null) {
							result.identificationCount++;
							recordOperationSuccess(FingerprintTaskType.SCAN_FINGERPRINT,
									Collections.singletonMap("fingerprint", attendanceId));
						} else {
							throw new FingerprintUtils.FingerprintScanException(TranslateUtil.get("unknown.fingerprint"),
									FingerprintUtils.FingerprintScanErrorType.UNRECOGNIZED_FINGERPRINT);
						}
					} catch (Exception e) {
						// Errors raised through out.get arrive wrapped, so the cause is unwrapped
						// before the type checks. A non-Exception cause is wrapped in a new
						// Exception.
						if (e instanceof ExecutionException) {
							Throwable cause = e.getCause();
							e = cause instanceof Exception ? (Exception) cause
									: new Exception(cause);
						}
						// An interrupt cancels the pending capture through the pool and is
						// rethrown to the outer catch. The outer catch reports OPERATION_END and
						// completes the future exceptionally.
						if (e instanceof InterruptedException) {
							UareUManager.get().callInDedicatedThreadPool(() -> { reader.CancelCapture(); return null; });
							throw e;
						} else if (e instanceof FingerprintUtils.FingerprintScanException
								&& ((FingerprintUtils.FingerprintScanException) e)
										.isOfOneOfTypes(
												FingerprintUtils.FingerprintScanErrorType.EMPTY_SCAN,
												FingerprintUtils.FingerprintScanErrorType.UNKNOWN)) {
							throw e;
						} else {
							// Quality, no-match and other errors only produce a failure event, and
							// the loop waits for the next scan.
							recordOperationFailure(FingerprintTaskType.SCAN_FINGERPRINT, e);
						}
					}
				}
				// Reached only when the loop test sees the interrupt flag. Interrupts caught while
				// waiting or at checkIfInterrupted end the future exceptionally instead.
				future.complete(result);
			} catch (Exception ex) {
				recordOperationFailure(FingerprintTaskType.OPERATION_END, ex);
				future.completeExceptionally(ex);
			}
		}

		private void checkIfInterrupted() throws InterruptedException {
			if (isInterrupted()) {
				throw new InterruptedException();
			}
		}

	}

	private static final Logger LOG = LoggerFactory
			.getLogger(IdentifyOperation.class);
	private final Reader reader;
	/**
	 * Shared between the caller and the thread, and completed only by the thread.
	 */
	private final CompletableFuture<IdentifyOperationResult> future = new CompletableFuture<>();
	private IdentifyThread identifyThread;

	public IdentifyOperation(Reader reader) {
		this.reader = reader;
	}

	@Override
	public CompletableFuture<IdentifyOperationResult> execute() {
		// Each instance runs once: a second execute throws, even after the first run has ended.
		if (identifyThread == null) {
			identifyThread = new IdentifyThread();
			identifyThread.start();
			return future;
		} else {
			throw new IllegalStateException(TranslateUtil.get("operation.is.already.in.progress"));
		}
	}

	/**
	 * Does nothing before execute has been called.
	 */
	public void interrupt() {
		if (identifyThread != null) {
			identifyThread.interrupt();
		}
	}
}
