package com.fennorex.anachidhamasiya;

/**
 * What the status page of a SHOUTcast server says about its stream.
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata NONE = new ShoutcastMetadata();

    /** Non-zero while the stream is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared value for a stream whose status is not known; compared by reference. */
    public static ShoutcastMetadata none() {
        return NONE;
    }

    /**
     * Reads the body of a status page (/7.html):
     * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
     * The song title may hold commas of its own.
     */
    static ShoutcastMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Not a status page: " + page);
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    /** The title of the song on the air, "" when none is given. */
    public String getSongTitle() {
        return songTitle;
    }
}
