/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves: reads ISO
 * 19794-2:2005 template bytes back into an Fmd through SourceAFIS.
 */
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintCompatibility;

public class Importer {

    /**
     * Throws on bytes that are no template.
     */
    public Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) {
        return new Fmd(data, FingerprintCompatibility.importTemplate(data));
    }

}
