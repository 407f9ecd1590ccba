/*
 * The number of unread messages of one episode.
 */
package com.talsadex.patient.Model;

public class UnreadMessageStore {
    private String episodeId;
    private int count;
}
