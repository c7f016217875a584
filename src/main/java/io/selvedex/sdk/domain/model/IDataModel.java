package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that can be written as JSON.
 */
public interface IDataModel {

    /**
     * Builds a new object on each call.
     */
    JSONObject getJson() throws JSONException;
}
