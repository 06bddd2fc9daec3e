// Stand-in for Play Billing 1.x's Purchase (not served here): the purchase JSON, kept parsed in mParsedJson,
// which APICommunicator reads by reflection.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final JSONObject mParsedJson;

    public Purchase(String json) throws JSONException {
        mParsedJson = new JSONObject(json);
    }
}
