/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves: a fingerprint
 * template, kept as its ISO 19794-2:2005 bytes and as the SourceAFIS template made from them.
 */
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintTemplate;

public class Fmd {

    public enum Format {
        ISO_19794_2_2005
    }

    private final byte[] data;
    final FingerprintTemplate template;

    Fmd(byte[] data, FingerprintTemplate template) {
        this.data = data;
        this.template = template;
    }

    public byte[] getData() {
        return data;
    }

}
