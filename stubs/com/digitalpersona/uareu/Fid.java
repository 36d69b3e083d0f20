/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves: a captured image with
 * its grey views.
 */
package com.digitalpersona.uareu;

public class Fid {

    public enum Format {
        ISO_19794_4_2005
    }

    /**
     * One grey view, a byte a pixel, row by row.
     */
    public static class Fiv {

        private final int width;
        private final int height;
        private final byte[] imageData;

        Fiv(int width, int height, byte[] imageData) {
            this.width = width;
            this.height = height;
            this.imageData = imageData;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getImageData() {
            return imageData;
        }

    }

    private final int imageResolution;
    private final Fiv[] views;

    Fid(int imageResolution, Fiv... views) {
        this.imageResolution = imageResolution;
        this.views = views;
    }

    public int getImageResolution() {
        return imageResolution;
    }

    public Fiv[] getViews() {
        return views;
    }

}
