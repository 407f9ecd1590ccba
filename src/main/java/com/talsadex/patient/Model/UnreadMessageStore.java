/*
 * The number of unread messages of one episode.
 */
package com.talsadex.patient.Model;

public class UnreadMessageStore {
    private String episodeId;
    private int count;

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public int getCount() {
        return count;
    }
}
