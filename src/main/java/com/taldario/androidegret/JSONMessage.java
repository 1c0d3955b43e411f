package com.taldario.androidegret;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server's JSON answer.
 */
public class JSONMessage {
    private String text;

    public JSONMessage(String text) {
        this.text = text;
    }

    /**
     * Returns null when the text is not a JSON object.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
