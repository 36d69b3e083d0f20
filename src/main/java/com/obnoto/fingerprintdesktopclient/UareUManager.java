package com.obnoto.fingerprintdesktopclient;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Owns the access to the fingerprint reader SDK: every reader call runs on one dedicated thread.
 */
public class UareUManager {

    private static final UareUManager INSTANCE = new UareUManager();

    private final ExecutorService dedicatedThreadPool = Executors.newSingleThreadExecutor();

    public static UareUManager get() {
        return INSTANCE;
    }

    public <T> Future<T> callInDedicatedThreadPool(Callable<T> callable) {
        return dedicatedThreadPool.submit(callable);
    }

    /**
     * Opens the first reader that the SDK lists.
     */
    public Reader openReader() throws Exception {
        return callInDedicatedThreadPool(() -> {
            ReaderCollection readers = UareUGlobal.GetReaderCollection();
            readers.GetReaders();
            Reader reader = readers.get(0);
            reader.Open(Reader.Priority.COOPERATIVE);
            return reader;
        }).get();
    }

}
