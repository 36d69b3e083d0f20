/*
 * Base class for reader operations that report progress to registered listeners as a chain of task
 * changes. Subclasses call recordOperationSuccess or recordOperationFailure at each step. Each
 * call builds a FingerprintEvent naming the task just finished and the next one, hands it to every
 * listener while holding the list lock, and then advances currentTask. The operation's result
 * comes through the future returned by execute.
 */
package com.obnoto.fingerprintdesktopclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * One or more blocking fingerprint reader operations.
 * 
 *
 * @param <T>
 *            class for operation result
 */
public abstract class FingerprintOperation<T> {

  protected final List<Consumer<FingerprintEvent>> progressListeners = Collections
      .synchronizedList(new ArrayList<Consumer<FingerprintEvent>>());
  /**
   * Starts at OPERATION_BEGIN and afterwards holds the last upcoming task, so the next event
   * reports it as the performed one.
   */
  protected FingerprintTaskType currentTask = FingerprintTaskType.OPERATION_BEGIN;

  public void addProgressListener(final Consumer<FingerprintEvent> listener) {
    synchronized (progressListeners) {
      progressListeners.add(listener);
    }
  }

  public void removeProgressListener(final Consumer<FingerprintEvent> listener) {
    synchronized (progressListeners) {
      progressListeners.remove(listener);
    }
  }

  protected void recordOperationSuccess(final FingerprintTaskType upcommingTask) {
    recordOperationSuccess(upcommingTask, Collections.EMPTY_MAP);
  }

  /**
   * Example: with currentTask at SCAN_FINGERPRINT, a call with PROCESS_FINGERPRINT_SCAN reports
   * SCAN_FINGERPRINT as performed and PROCESS_FINGERPRINT_SCAN as upcoming.
   */
  protected void recordOperationSuccess(final FingerprintTaskType upcommingTask,
      final Map<String, Object> data) {
    FingerprintEvent event = new FingerprintEvent();
    event.setSuccess(true);
    event.setPerformedTask(currentTask);
    event.setUpcommingTask(upcommingTask);
    event.setData(data);
    notifyEventListeners(event);
    currentTask = upcommingTask;
  }

  protected void recordOperationFailure(final FingerprintTaskType upcommingTask,
      final Exception ex) {
    FingerprintEvent event = new FingerprintEvent();
    event.setSuccess(false);
    event.setPerformedTask(currentTask);
    event.setUpcommingTask(upcommingTask);
    // Listeners find the exception under the key error.
    event.setData(Collections.singletonMap("error", ex));
    notifyEventListeners(event);
    currentTask = upcommingTask;
  }

  /**
   * Listeners run on the caller's thread while the lock is held, so add and remove wait until
   * delivery has finished.
   */
  private void notifyEventListeners(FingerprintEvent event) {
    synchronized (progressListeners) {
      progressListeners.forEach(listener -> listener.accept(event));
    }
  }

  /**
   * Execute operation.
   * 
   * @return completable future used for polling result after operation is
   *         finished or it fails
   */
  public abstract CompletableFuture<T> execute();

}
