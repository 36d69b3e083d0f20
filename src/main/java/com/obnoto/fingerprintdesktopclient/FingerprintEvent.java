package com.obnoto.fingerprintdesktopclient;

import java.util.Map;

/**
 * Progress of a fingerprint operation: the task performed, whether it succeeded, the task that
 * comes next and the data the performed task produced.
 */
public class FingerprintEvent {

    private boolean success;
    private FingerprintTaskType performedTask;
    private FingerprintTaskType upcommingTask;
    private Map<String, Object> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public FingerprintTaskType getPerformedTask() {
        return performedTask;
    }

    public void setPerformedTask(FingerprintTaskType performedTask) {
        this.performedTask = performedTask;
    }

    public FingerprintTaskType getUpcommingTask() {
        return upcommingTask;
    }

    public void setUpcommingTask(FingerprintTaskType upcommingTask) {
        this.upcommingTask = upcommingTask;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Object getData(String key) {
        return data.get(key);
    }

}
