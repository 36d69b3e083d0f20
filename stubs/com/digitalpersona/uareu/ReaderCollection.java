/*
 * Stand-in for the U.are.U fingerprint reader SDK, which no registry serves: lists the one reader
 * that the scans folder stands for.
 */
package com.digitalpersona.uareu;

import java.util.ArrayList;

public class ReaderCollection extends ArrayList<Reader> {

    public void GetReaders() {
        clear();
        add(new Reader());
    }

}
