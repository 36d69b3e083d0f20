/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves, and for the reader
 * device: a folder of scan images stands for the finger on the glass. The folder is named by the
 * system property uareu.scans (default "scans" in the working directory).
 */
package com.digitalpersona.uareu;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Reader {

    public enum Priority {
        COOPERATIVE
    }

    public enum ImageProcessing {
        IMG_PROC_DEFAULT
    }

    public static class Capabilities {
        public int[] resolutions;
    }

    public static class CaptureResult {
        public Fid image;
    }

    public interface CaptureCallback {
        void CaptureResultEvent(CaptureResult result);
    }

    /**
     * The pending capture of the one device that the folder stands for; a second capture is
     * refused while it waits.
     */
    private static Thread capture;

    /**
     * There is no device to open: the folder is looked up at each capture.
     */
    public void Open(Priority priority) {
    }

    public Capabilities GetCapabilities() {
        Capabilities capabilities = new Capabilities();
        capabilities.resolutions = new int[] {500};
        return capabilities;
    }

    /**
     * Returns at once. On its own thread it waits until an image file lies in the scans folder,
     * takes the first by name, deletes it and hands the callback one grey view of it.
     */
    public void CaptureAsync(Fid.Format format, ImageProcessing processing, int resolution,
            int timeout, CaptureCallback callback) {
        File folder = new File(System.getProperty("uareu.scans", "scans"));
        synchronized (Reader.class) {
            if (capture != null) {
                throw new IllegalStateException("Reader is busy");
            }
            capture = new Thread(() -> capture(folder, resolution, callback), "Capture thread");
            capture.setDaemon(true);
            capture.start();
        }
    }

    /**
     * Ends the pending capture without calling its callback.
     */
    public void CancelCapture() {
        synchronized (Reader.class) {
            if (capture != null) {
                capture.interrupt();
                capture = null;
            }
        }
    }

    private static void capture(File folder, int resolution, CaptureCallback callback) {
        try {
            BufferedImage picture = takeScan(folder);
            BufferedImage grey = new BufferedImage(picture.getWidth(), picture.getHeight(),
                    BufferedImage.TYPE_BYTE_GRAY);
            grey.getGraphics().drawImage(picture, 0, 0, null);
            CaptureResult result = new CaptureResult();
            result.image = new Fid(resolution, new Fid.Fiv(grey.getWidth(), grey.getHeight(),
                    ((DataBufferByte) grey.getRaster().getDataBuffer()).getData()));
            synchronized (Reader.class) {
                if (capture != Thread.currentThread()) {
                    return;
                }
                capture = null;
            }
            callback.CaptureResultEvent(result);
        } catch (InterruptedException ex) {
        }
    }

    private static BufferedImage takeScan(File folder) throws InterruptedException {
        while (true) {
            File[] files = folder.listFiles(File::isFile);
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    try {
                        BufferedImage picture = ImageIO.read(file);
                        if (picture != null) {
                            file.delete();
                            return picture;
                        }
                    } catch (Exception ex) {
                        // not an image (yet): left where it lies
                    }
                }
            }
            Thread.sleep(100);
        }
    }

}
