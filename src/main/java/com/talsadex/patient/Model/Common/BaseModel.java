/*
 * Common base of the app's data classes. It adds no fields, so a subclass's JSON holds only its own
 * fields. It is Serializable, so a model (and whatever it holds) can travel in an Intent extra.
 */
package com.talsadex.patient.Model.Common;

import java.io.Serializable;

public class BaseModel implements Serializable {
}
