package com.obnoto.fingerprintdesktopclient;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUGlobal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.persistence.Persistence;

/**
 * Synthetic fingers laid in the stand-in reader's scans folder, and the test database.
 */
class Scans {

    private static final Random NOISE = new Random(7);
    private static int dropped;

    /**
     * Opens the persistence unit on an in-memory database once, and points the stand-in reader at
     * a new scans folder for each test.
     */
    static Path setUp() throws Exception {
        if (Main.emf == null) {
            Main.emf = Persistence.createEntityManagerFactory("fingerprintdesktopclient",
                    Map.of("javax.persistence.jdbc.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1"));
        }
        Path folder = Files.createTempDirectory("scans");
        System.setProperty("uareu.scans", folder.toString());
        return folder;
    }

    /**
     * A ridge pattern whose seed picks its centre, its shape and the points where ridges end or
     * split; a shift moves the same finger, with fresh noise.
     */
    static BufferedImage finger(long seed, int shift) {
        Random random = new Random(seed);
        double cx = 100 + random.nextInt(100);
        double cy = 120 + random.nextInt(120);
        double a = 0.6 + random.nextDouble() * 0.8;
        double[][] minutiae = new double[25][];
        for (int i = 0; i < minutiae.length; ++i) {
            minutiae[i] = new double[] {30 + random.nextInt(240), 30 + random.nextInt(300),
                    random.nextBoolean() ? 1 : -1};
        }
        BufferedImage image = new BufferedImage(300, 360, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 360; ++y) {
            for (int x = 0; x < 300; ++x) {
                double px = x - shift;
                double py = y - shift;
                double p = 2 * Math.PI / 9 * Math.sqrt((px - cx) * (px - cx) + a * (py - cy) * (py - cy));
                for (double[] minutia : minutiae) {
                    p += minutia[2] * Math.atan2(py - minutia[1], px - minutia[0]);
                }
                int grey = (int) (128 + 100 * Math.cos(p) + NOISE.nextGaussian() * 8);
                image.getRaster().setSample(x, y, 0, Math.max(0, Math.min(255, grey)));
            }
        }
        return image;
    }

    static BufferedImage blank() {
        return new BufferedImage(300, 360, BufferedImage.TYPE_BYTE_GRAY);
    }

    /**
     * Lays the scans on the glass, in this order; each file appears whole.
     */
    static void drop(Path folder, BufferedImage... scans) throws Exception {
        for (BufferedImage scan : scans) {
            File written = File.createTempFile("scan", ".png");
            ImageIO.write(scan, "png", written);
            Files.move(written.toPath(), folder.resolve(String.format("scan%05d.png", ++dropped)),
                    StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /**
     * The serialized template of a finger, read by the reader from the folder; no operation may be
     * capturing from it meanwhile.
     */
    static String template(Path folder, long seed) throws Exception {
        drop(folder, finger(seed, 0));
        CompletableFuture<Reader.CaptureResult> out = new CompletableFuture<>();
        UareUManager.get().openReader().CaptureAsync(Fid.Format.ISO_19794_4_2005,
                Reader.ImageProcessing.IMG_PROC_DEFAULT, 500, -1, out::complete);
        return FingerprintUtils.serializeFmd(UareUGlobal.GetEngine().CreateFmd(out.get().image,
                Fmd.Format.ISO_19794_2_2005));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; !condition.getAsBoolean(); ++wait) {
            if (wait == 600) {
                throw new AssertionError("waited 30 s in vain");
            }
            Thread.sleep(50);
        }
    }

}
