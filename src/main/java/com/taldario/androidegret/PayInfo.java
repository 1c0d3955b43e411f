package com.taldario.androidegret;

import org.json.JSONObject;

/**
 * A purchase the game asks for; orderInfo holds the order fields the channel SDK needs.
 */
public class PayInfo {
    public int cost;
    public String id;
    public String itemId;
    public String itemName;
    public JSONObject orderInfo;
}
