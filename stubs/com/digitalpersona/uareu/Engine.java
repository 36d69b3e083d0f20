/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves: template extraction
 * and matching are handed to SourceAFIS.
 */
package com.digitalpersona.uareu;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Engine {

    public interface EnrollmentCallback {
        PreEnrollmentFmd GetFmd(Fmd.Format format);
    }

    public static class PreEnrollmentFmd {
        public Fmd fmd;
        public int view_index;
    }

    public static class Candidate {
        public int fmd_index;
    }

    private static final int ENROLLMENT_VIEWS = 4;

    public Fmd CreateFmd(Fid image, Fmd.Format format) {
        Fid.Fiv view = image.getViews()[0];
        FingerprintTemplate template = new FingerprintTemplate(new FingerprintImage(view.getWidth(),
                view.getHeight(), view.getImageData(),
                new FingerprintImageOptions().dpi(image.getImageResolution())));
        return new Fmd(FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
                template), template);
    }

    /**
     * Asks the callback for four views and returns the one that matches the other three best, or
     * null at once when the callback gives null.
     */
    public Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback callback) {
        List<Fmd> views = new ArrayList<>();
        while (views.size() < ENROLLMENT_VIEWS) {
            PreEnrollmentFmd view = callback.GetFmd(format);
            if (view == null) {
                return null;
            }
            views.add(view.fmd);
        }
        Fmd best = null;
        double bestScore = -1;
        for (Fmd view : views) {
            FingerprintMatcher matcher = new FingerprintMatcher(view.template);
            double score = 0;
            for (Fmd other : views) {
                score += other == view ? 0 : matcher.match(other.template);
            }
            if (score > bestScore) {
                best = view;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Returns, best first and no more than candidate_cnt, the templates whose dissimilarity is
     * below the threshold. The threshold is a false match rate times Integer.MAX_VALUE; a SourceAFIS
     * score s stands for a false match rate of about 10^(-s/10).
     */
    public Candidate[] Identify(Fmd probe, int view_index, Fmd[] fmds, int threshold,
            int candidate_cnt) {
        FingerprintMatcher matcher = new FingerprintMatcher(probe.template);
        double[] scores = new double[fmds.length];
        List<Candidate> candidates = new ArrayList<>();
        for (int index = 0; index < fmds.length; ++index) {
            scores[index] = matcher.match(fmds[index].template);
            if (Integer.MAX_VALUE * Math.pow(10, -scores[index] / 10) < threshold) {
                Candidate candidate = new Candidate();
                candidate.fmd_index = index;
                candidates.add(candidate);
            }
        }
        return candidates.stream()
                .sorted(Comparator.comparingDouble(candidate -> -scores[candidate.fmd_index]))
                .limit(candidate_cnt).toArray(Candidate[]::new);
    }

}
