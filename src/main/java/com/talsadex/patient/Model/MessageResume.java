/*
 * The resume token of the last page of messages fetched for an episode, kept in the usage data.
 */
package com.talsadex.patient.Model;

public class MessageResume {
    private String episodeId;
    private String resume;

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }
}
