/*
 * Stores messages by objectId, with their episode id as the parent and their time as the sort key.
 * episodeId, the read flag and the media upload fields are the app's own: a copy from the server keeps
 * them when it has none.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Model.IHHAPI_Patient;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

import java.util.ArrayList;
import java.util.List;

public class MessageRepository {

    public static boolean save(Context context, IHHAPI_Message message) {
        if (message == null) {
            return false;
        }
        Long time = message.getTimestamp() != null ? message.getTimestamp().getTime() : null;
        return SQLiteImplementation.getSharedInstance(context).save(SQLiteImplementation.TABLE_MESSAGE,
                message.getObjectId(), message.getEpisodeId(), false, time, message,
                "episodeId", "read", "mediaGUID", "localMediaUrl", "uploadUrl");
    }

    public static int getMessagesCount(Context context, String episodeId) {
        return SQLiteImplementation.getSharedInstance(context).count(SQLiteImplementation.TABLE_MESSAGE,
                "parentId = ?", new String[]{episodeId});
    }

    /**
     * The episode's messages, oldest first. Never null.
     */
    public static List<IHHAPI_Message> getMessages(Context context, String episodeId) {
        return SQLiteImplementation.getSharedInstance(context).getAll(SQLiteImplementation.TABLE_MESSAGE,
                "parentId = ?", new String[]{episodeId}, "sortKey ASC", IHHAPI_Message.class);
    }

    public static void markAllMessagesRead(Context context, String episodeId) {
        SQLiteImplementation.getSharedInstance(context).setFlag(SQLiteImplementation.TABLE_MESSAGE,
                "parentId = ?", new String[]{episodeId}, "read", true);
    }

    /**
     * The episode's newest message, or null.
     */
    public static IHHAPI_Message getLastMessage(Context context, String episodeId) {
        List<IHHAPI_Message> messages = SQLiteImplementation.getSharedInstance(context).getAll(
                SQLiteImplementation.TABLE_MESSAGE, "parentId = ?", new String[]{episodeId}, "sortKey DESC",
                IHHAPI_Message.class);
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * The episode's system messages of the given type (e.g. "progress"), oldest first.
     */
    public static List<IHHAPI_Message> getSystemMessages(Context context, String episodeId, String systemType) {
        List<IHHAPI_Message> result = new ArrayList<>();
        for (IHHAPI_Message message : getMessages(context, episodeId)) {
            if (message.isSystem() && systemType != null && systemType.equals(message.getSystemType())) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * The episode's unread messages that the given person did not send. Never null.
     */
    public static List<IHHAPI_Message> getUnreadMessagesForEpisode(Context context, String episodeId, IHHAPI_Person person) {
        List<IHHAPI_Message> result = new ArrayList<>();
        for (IHHAPI_Message message : getMessages(context, episodeId)) {
            if (!message.isRead() && !isSentBy(message, person)) {
                result.add(message);
            }
        }
        return result;
    }

    public static int getUnreadMessagesCountForEpisode(Context context, String episodeId, IHHAPI_Person person) {
        return getUnreadMessagesForEpisode(context, episodeId, person).size();
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_MESSAGE);
    }

    /**
     * A patient's message is the person's own unless its sender is known to be another person.
     */
    private static boolean isSentBy(IHHAPI_Message message, IHHAPI_Person person) {
        if (!message.isFromPatient()) {
            return false;
        }
        IHHAPI_Patient sender = message.getPatientSender();
        String senderPersonId = null;
        if (sender != null) {
            senderPersonId = sender.getPersonId() != null ? sender.getPersonId()
                    : (sender.getPerson() != null ? sender.getPerson().getObjectId() : null);
        }
        return person == null || senderPersonId == null || senderPersonId.equals(person.getObjectId());
    }
}
