// Stand-in for Play Billing 1.x's SkuDetails (not served here): the SKU JSON, kept parsed in mParsedJson,
// which APICommunicator reads by reflection.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject mParsedJson;

    public SkuDetails(String json) throws JSONException {
        mParsedJson = new JSONObject(json);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public String getTitle() {
        return mParsedJson.optString("title");
    }
}
