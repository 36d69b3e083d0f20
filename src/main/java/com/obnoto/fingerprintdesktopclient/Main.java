package com.obnoto.fingerprintdesktopclient;

import com.digitalpersona.uareu.Reader;

import java.io.InputStream;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the client: loads the settings and the fingerprint gallery, identifies fingerprints on
 * the reader and asks to unlock the app.
 */
public class Main {

    private final static Logger LOG = LoggerFactory.getLogger(Main.class);

    public static Properties settManager = new Properties();
    public static EntityManagerFactory emf;

    public static void main(String[] args) throws Exception {
        try (InputStream settings = Main.class.getResourceAsStream("/settings.properties")) {
            settManager.load(settings);
        }
        emf = Persistence.createEntityManagerFactory("fingerprintdesktopclient");
        FingerprintGallery.get().initialize();
        IdentifyOperation identifyOperation = startIdentification(UareUManager.get().openReader());
        DiagUnlockApp diagUnlockApp = new DiagUnlockApp();
        diagUnlockApp.setVisible(true);
        LOG.info("App unlocked: " + diagUnlockApp.wasUnlocked());
        identifyOperation.interrupt();
        System.exit(0);
    }

    /**
     * Runs the identification whose events go to the unlock dialog while one is open.
     */
    static IdentifyOperation startIdentification(Reader reader) {
        IdentifyOperation identifyOperation = new IdentifyOperation(reader);
        identifyOperation.addProgressListener(event -> {
            DiagUnlockApp diagUnlockApp = DiagUnlockApp.INSTANCE;
            if (diagUnlockApp != null) {
                diagUnlockApp.fingerprintScanned(event);
            }
        });
        identifyOperation.execute();
        return identifyOperation;
    }

    /**
     * The text an error dialog shows for the exception.
     */
    public static String errorToGui(Exception ex) {
        return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
    }

}
