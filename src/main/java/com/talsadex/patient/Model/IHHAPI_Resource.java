/*
 * A resource material attached to an episode (a link, a PDF or a video), with the patient's read flag.
 * id is the episode-resource-material id.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.Date;

public class IHHAPI_Resource extends BaseModel {
    private String id;
    private IHHAPI_ResourceMaterial resourceMaterial;
    private boolean read;
    private Date attachedDate;

    public String getId() {
        return id;
    }

    public IHHAPI_ResourceMaterial getResourceMaterial() {
        return resourceMaterial;
    }

    public void setResourceMaterial(IHHAPI_ResourceMaterial resourceMaterial) {
        this.resourceMaterial = resourceMaterial;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getAttachedDate() {
        return attachedDate;
    }
}
