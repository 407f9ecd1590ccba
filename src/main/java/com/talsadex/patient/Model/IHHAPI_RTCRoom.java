/*
 * A video visit room of an episode.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_RTCRoom extends BaseModel {
    private String id;

    public String getId() {
        return id;
    }
}
