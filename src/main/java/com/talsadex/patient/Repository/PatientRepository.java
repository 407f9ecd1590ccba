/*
 * Stores persons (the signed-in user and therapists' person records) by objectId. Despite its name it
 * holds IHHAPI_Person; the patient records are in PersonPatientsRepository.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class PatientRepository {

    public static boolean save(Context context, IHHAPI_Person person) {
        return person != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_PATIENT, person.getObjectId(), null, false, null, person);
    }

    /**
     * The stored person of the given id, or null.
     */
    public static IHHAPI_Person getPerson(Context context, String personId) {
        return SQLiteImplementation.getSharedInstance(context)
                .get(SQLiteImplementation.TABLE_PATIENT, personId, IHHAPI_Person.class);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_PATIENT);
    }
}
