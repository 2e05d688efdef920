/*
 * Describes one node in a tree of file entries: a parent link, children in a string-keyed map,
 * sizes, timestamps, and a sync state that starts as Unknown.
 */
package com.misatix.android.billionairapp;

import java.util.HashMap;

public class CFSEntry {
    public enum State {
        Uptodate,
        NeedsUpload,
        Uploading,
        NeedsDownload,
        Downloading,
        NeedsDelete,
        Deleting,
        Conflict,
        Unknown
    };

    public String name;
    public String path;
    public CFSEntry parent;
    public HashMap<String, CFSEntry> children;
    public int attributes;
    /**
     * Bit 0x10 of attributes marks a directory; e.g. 0x11 is a directory, 0x01 is not.
     */
    public boolean isDirectory() { return (attributes & 0x0010) != 0; }
    public long uncompsize;
    public long compsize;
    public int timestamp;
    boolean selected;
    State state = State.Unknown;
    public boolean transfer_finished;
    public boolean modified;
    int systemTimestamp;
}
