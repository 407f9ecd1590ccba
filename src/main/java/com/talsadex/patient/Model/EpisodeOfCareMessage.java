/*
 * One row of the conversation list: an episode, its first exercise set, and the text, date and sender
 * of its last message.
 */
package com.talsadex.patient.Model;

/**
 * Has no superclass and implements nothing, so unlike the BaseModel types it is not Serializable
 * and cannot travel in an Intent as a Serializable extra.
 */
public class EpisodeOfCareMessage {
    private IHHAPI_Episode episode;
    /**
     * The episode's first exercise set, kept so the row doesn't need to search the episode.
     */
    private IHHAPI_ExerciseSet exerciseSet;
    private String messageContent;
    /**
     * Kept as text, so whoever sets it decides the display format.
     */
    private String dateOfLastMessage;
    private String senderName;

    public IHHAPI_Episode getEpisode() {
        return episode;
    }

    public void setEpisode(IHHAPI_Episode episode) {
        this.episode = episode;
    }

    public IHHAPI_ExerciseSet getExerciseSet() {
        return exerciseSet;
    }

    public void setExerciseSet(IHHAPI_ExerciseSet exerciseSet) {
        this.exerciseSet = exerciseSet;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getDateOfLastMessage() {
        return dateOfLastMessage;
    }

    public void setDateOfLastMessage(String dateOfLastMessage) {
        this.dateOfLastMessage = dateOfLastMessage;
    }

    /**
     * The sender name has a setter but no getter in this class.
     */
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
