/*
 * The table of message senders. Senders are stored with their messages and in
 * PersonPatientsRepository and PersonTherapistRepository, so this table is only emptied on logout.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class MessageSenderRepository {

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_MESSAGE_SENDER);
    }
}
