/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves. NFIQ itself is not
 * rebuilt: the score comes from the grey-level spread of the view.
 */
package com.digitalpersona.uareu;

public class Quality {

    public enum QualityAlgorithm {
        QUALITY_NFIQ_NIST
    }

    /**
     * Scores 1 (best) to 5 (worst): a blank or flat picture scores 5, a clear ridge pattern, whose
     * grey levels spread widely, 1 or 2.
     */
    public int NfiqFid(Fid image, int view_index, QualityAlgorithm algorithm) {
        byte[] pixels = image.getViews()[view_index].getImageData();
        double sum = 0;
        double squares = 0;
        for (byte pixel : pixels) {
            int grey = pixel & 0xff;
            sum += grey;
            squares += grey * grey;
        }
        double mean = sum / pixels.length;
        double spread = Math.sqrt(squares / pixels.length - mean * mean);
        return Math.max(1, 5 - (int) (spread / 12));
    }

}
