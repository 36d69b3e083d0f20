/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves: the entry point that
 * hands out the engine, the quality check, the importer and the readers.
 */
package com.digitalpersona.uareu;

public class UareUGlobal {

    public static Engine GetEngine() {
        return new Engine();
    }

    public static Quality GetQuality() {
        return new Quality();
    }

    public static Importer GetImporter() {
        return new Importer();
    }

    public static ReaderCollection GetReaderCollection() {
        return new ReaderCollection();
    }

}
