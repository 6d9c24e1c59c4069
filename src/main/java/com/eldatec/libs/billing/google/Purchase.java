package com.eldatec.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the information of a purchase done by the user in the context of 
 * Google's Play Store.
 *
 */
class Purchase {
    
    private static final String STRINGFIED_ORIGINAL_JSON = "originalJson";
    private static final String STRINGFIED_SIGNATURE = "signature";
    private static final String STRINGFIED_ITEM_TYPE = "itemType";
    
    String mItemType;  // "subs" for subscriptions
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
    long mSubscriptionExpireTime;
  
    /**
     * Builds a new instance of Purchase.
     * @param itemType     The item type; "subs" for subscriptions.
     * @param jsonPurchaseInfo The in-app billing purchase data, in JSON format.
     * @param signature    The signature of the data.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature)
            throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // The "token" key is preferred and "purchaseToken" is the fallback. If both keys are
        // missing the token is the empty string, not null.
        mToken = o.optString("token", o.optString("purchaseToken"));
        // The expiration time is not in the purchase JSON. It stays 0 until
        // setSubscriptionExpireTime is called on a subscription.
        mSubscriptionExpireTime = 0;
    }

    /**
     * Tries to build a new {@code Purchase} instance from its String representation. This String 
     * representation has been obtained by calling the {@link #toString()} method in a different 
     * {@code Purchase} instance.
     * @param stringified The String representation of the {@code Purchase} instance.
     * @return A new {@code Purchase} instance or null if it is not possible.
     */
    public static Purchase buildFromString(String stringified){
        // Any failure returns null: malformed outer JSON, a missing key, or inner purchase JSON
        // that does not parse. Callers must be ready for null.
        Purchase result = null;
        try{
            JSONObject jsonObj = new JSONObject(stringified);
            String itemType = jsonObj.getString(STRINGFIED_ITEM_TYPE);
            String originalJson = jsonObj.getString(STRINGFIED_ORIGINAL_JSON);
            String signature = jsonObj.getString(STRINGFIED_SIGNATURE);
            result = new Purchase(itemType, originalJson, signature);
        }
        catch(Exception e){}
        return result;
    }
    
    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    
    /**
     * Returns the order ID and the purchase token joined by a slash.
     * @return The ID of this purchase.
     */
    public String getId(){
        // For example, order "A1" and token "t9" give "A1/t9". Either part may be empty.
        return mOrderId+'/'+mToken;
    }
    
    /**
     *
     * @return true if this purchase is a subscription, false otherwise.
     */
    public boolean isSubscription(){
        // The item type must not be null, or this throws NullPointerException.
        return mItemType.equals("subs");
    }

    /**
     * Sets the expiration time; ignored for purchases that are not subscriptions.
     * @param expirationTimeMs The expiration time, in millis
     */
    public void setSubscriptionExpireTime(long expirationTimeMs) {
        if (isSubscription()) {
            mSubscriptionExpireTime = expirationTimeMs;
        }
    }
    
    /**
     * @return The expiration time of the subscription, in millis.
     */
    public long getSubscriptionExpireTime(){
        return mSubscriptionExpireTime;
    }

    /**
     * Returns a String representation of this object.
     */
    @Override
    public String toString(){
        // Only the three constructor inputs are written, so buildFromString can rebuild the
        // object. The parsed fields are recomputed from the original JSON, and the expiration time
        // is not kept. Returns "" if serialization fails.
        String result = "";
        try{
            JSONObject obj = new JSONObject();
            obj.accumulate(STRINGFIED_ORIGINAL_JSON, mOriginalJson);
            obj.accumulate(STRINGFIED_SIGNATURE, mSignature);
            obj.accumulate(STRINGFIED_ITEM_TYPE, mItemType);
            result = obj.toString();
        }
        catch(JSONException e){}
        return result;
    }
}
