/*
 * The branded app's lead generation settings: whether the sign-up flow is shown, the about page, the
 * default campaign code, and the clinic locations to choose from.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;

public class IHHAPI_LeadGeneration extends BaseModel {
    private Boolean leadGenerationFlag;
    private String aboutPageURL;
    private String defaultCampaignCode;
    private boolean leadsByClinic;
    private ArrayList<IHHAPI_ClinicLocation> clinics;

    public Boolean getLeadGenerationFlag() {
        return leadGenerationFlag;
    }

    public String getAboutPageURL() {
        return aboutPageURL;
    }

    public String getDefaultCampaignCode() {
        return defaultCampaignCode;
    }

    public boolean isLeadsByClinic() {
        return leadsByClinic;
    }

    public ArrayList<IHHAPI_ClinicLocation> getClinics() {
        if (clinics == null) {
            clinics = new ArrayList<>();
        }
        return clinics;
    }
}
