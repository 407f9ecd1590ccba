/*
 * Stores the user's patient records (one per clinic) by objectId, with the clinic id as the parent,
 * so the patient that sends the user's messages in an episode can be found by the episode's clinic.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Clinic;
import com.talsadex.patient.Model.IHHAPI_Patient;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

import java.util.List;

public class PersonPatientsRepository {

    public static boolean save(Context context, IHHAPI_Patient patient) {
        if (patient == null) {
            return false;
        }
        String clinicId = patient.getClinicId();
        if (clinicId == null && patient.getClinic() != null) {
            clinicId = patient.getClinic().getObjectId();
        }
        return SQLiteImplementation.getSharedInstance(context).save(SQLiteImplementation.TABLE_PERSON_PATIENTS,
                patient.getObjectId(), clinicId, false, null, patient, "personId", "clinicId");
    }

    /**
     * The stored patient record at the given clinic, or null.
     */
    public static IHHAPI_Patient getPatientByClinic(Context context, IHHAPI_Clinic clinic) {
        if (clinic == null || clinic.getObjectId() == null) {
            return null;
        }
        List<IHHAPI_Patient> patients = SQLiteImplementation.getSharedInstance(context).getAll(
                SQLiteImplementation.TABLE_PERSON_PATIENTS, "parentId = ?", new String[]{clinic.getObjectId()},
                null, IHHAPI_Patient.class);
        return patients.isEmpty() ? null : patients.get(0);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_PERSON_PATIENTS);
    }
}
