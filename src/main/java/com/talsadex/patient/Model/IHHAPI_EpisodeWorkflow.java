/*
 * The workflow of an episode type: its custom attributes, and the id of the attribute whose value in
 * the episode's customValues is the aligner scale.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;

public class IHHAPI_EpisodeWorkflow extends BaseModel {
    private String objectId;
    private ArrayList<IHHAPI_CustomAttribute> attributes;
    private String scaleAttributeId;

    public String getObjectId() {
        return objectId;
    }

    public ArrayList<IHHAPI_CustomAttribute> getAttributes() {
        return attributes;
    }

    public String getScaleAttributeId() {
        return scaleAttributeId;
    }
}
