package com.Dordatra.dirchihaja;

import java.io.Serializable;

/**
 * One entry of the download cache: where it is downloaded from, the name of its local file,
 * whether that file is there, and its state.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so saved cache files stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum State {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED
    }

    String source = "";
    String localName = "";
    boolean downloaded;
    /** When the file was downloaded; over the file limit the oldest goes first. */
    long downloadedTime;
    /**
     * New items start READY.
     */
    State state = State.READY;
    /**
     * position and value are set by AudioCacheMap.setState and setInt.
     */
    int position;
    int value;

    /** An item that is in no map */
    static CacheItem empty() {
        return new CacheItem();
    }
}
