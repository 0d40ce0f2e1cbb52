package com.mivorio.rhomairama.car;

/**
 * A live station's figures from its status page: listeners, whether it is on the air, its
 * bitrate and the song it is sending.
 */
class StreamMetadata {

    // The one instance meaning "no figures"; the screen compares with it by reference.
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    String getSongTitle() {
        return this.songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads a status page, whose text (inside any HTML tags) is
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle;
     * the song title may itself hold commas. Null when the page is not a status page.
     */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
