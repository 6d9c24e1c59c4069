package com.eldatec.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.core.Logger;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ReceiptVerifier in charge of verifying a {@link Purchase} in conjunction with a 
 * ReceiptVerifierServer.
 * This class is in charge of verifying the purchases and integrating them with a SharedPreferences 
 * to store all the purchases that have been verified (and all those that have been processed to 
 * be verified).
 *
 */
class ReceiptVerifier {
    /**
     * These names key data already saved on the device. Renaming any of them orphans the purchases
     * stored under the old names.
     */
    private static final String SHARED_PREFS_NAME = "gbrvpp";
    private static final String SHARED_PREFS_UNVERIFIED_KEY = "pr";
    private static final String SHARED_PREFS_VERIFIED_KEY = "vr";
    private static final String SECURITY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqSIb8o06J6aDmGIuyyNugWdIpaLvBxbvqbmQianOmKdtiS//4WhzbY5BQ58tOUmsERrc6AxG/yot8VQcqmCJllOS+XhSBvMBfuzA0S5ve/IUB8MujsSV2MSCawXKTWK2qFffeNhFJCi4Zh9bpRvUEyyC+kyGg3pMoNC/FiuOTUtuXWTkfzHs4jMFB4j+LIi51t3Dg3ZNdqHj0wMnyu0n3AEphsQtSn/WTz8BkvEZakUcW4ZL/1drCh5ozi6AcWyUpaXCDyyNOhMJWbPZ9T3tISeZ/PxejpQSRLtm9/spyKnB75tvJM912df7bbH5mPIrrX5l2f70d+7E1hujtEyEKQIDAQAB";
    /**
     * This suffix is appended to every server address when the tasks are built.
     */
    private static final String SERVER_ADDRESS_SUFFIX = "/v4/google_receipt";
    
    private final String[] serversAddresses;
    private final ReceiptVerifierServer server;
    
    private final SharedPreferences sharedPrefs;
    private PayloadBuilder payloadBuilder;
    private final boolean debug;
    // Some kind of player id provided by the app itself for its own management purposes 
    private CustomPlayerIdProvider customPlayerIdProvider;

    /**
     * Purchase does not override equals or hashCode, so entries are keyed by instance identity. A
     * retry of the same instance replaces its entry.
     */
    private final Map<Purchase, ValidateReceiptTask[]> activeTasks = new HashMap<Purchase, ValidateReceiptTask[]>();
    private String fiu;

    /**
     * Builds a new instance of ReceiptVerifier
     * @param context The context of the application.
     * @param server  The server used to verify the ReceiptVerifier.
     * @param debug   If true enables the debug mode.
     */
    ReceiptVerifier(Context context, ReceiptVerifierServer server, String fiu, 
                    CustomPlayerIdProvider customPlayerIdProvider, boolean debug){
        this.server = server;

        this.sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Both collaborators default to EMPTY objects so verifyReceipt never has to check them for
        // null.
        this.payloadBuilder = PayloadBuilder.EMPTY;
        this.debug = debug;
        this.fiu = fiu;
        this.setCustomPlayerIdProvider(customPlayerIdProvider);

        // The length of this array decides how many parallel tasks run per purchase and how many
        // failures are needed before a retry.
        if (debug) {
            this.serversAddresses = new String[] {
               com.eldatec.libs.core.ServerSettings.get("receipts", "https://receipts.example:8081")
            };
        } else {
            this.serversAddresses = new String[] {
                com.eldatec.libs.core.ServerSettings.get("receipts", "https://receipts.example:8081")
            };
        }
    }

    /**
     * Sends the pending purchases to be verified again.
     * @param validatorListener A listener to be notified of the result of the verification for
     *                          every pending purchase.
     */
    synchronized void retryUnverifiedPurchases(ReceiptValidatorListener validatorListener){
        try{
            // A missing key reads as an empty array, so nothing is retried.
            JSONArray unverifiedArray = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            for(int i=0; i<unverifiedArray.length(); i++){
                Purchase p = Purchase.buildFromString(unverifiedArray.getString(i));
                // Each entry restarts with the base backoff. addUnverifiedPurchase skips identical
                // strings, so the stored list does not grow.
                verifyReceipt(p, validatorListener);
            }
        }
        catch(JSONException e){
            if(validatorListener != null) validatorListener.onException(e);
            // In debug mode the error is rethrown after the listener is told; otherwise it is only
            // logged.
            if(debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }
    
    /**
     * Returns all the verified purchases. The list returned from this method is a copy and may be 
     * safely modified for whatever reason.
     * @return The verified purchases in a new List instance.
     */
    synchronized List<Purchase> getVerifiedPurchases(){
        List<Purchase> result = new ArrayList<Purchase>();
        try{
            JSONArray a = new JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"));
            for(int i=0; i<a.length(); i++){
                // An entry that cannot be rebuilt is added as null.
                Purchase p = Purchase.buildFromString(a.getString(i));
                result.add(p);
            }
        }
        catch(JSONException e){
            if(debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
        return result;
    }
    
    /**
     * Returns the unverified purchases of the ReceiptVerifier. The list returned from this method 
     * is a copy and may be safely modified for whatever reason.
     * @return The unverified purchases in a new List instance.
     */
    synchronized List<Purchase> getUnverifiedPurchases(){
        List<Purchase> result = new ArrayList<Purchase>();
        try{
            JSONArray a = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            for(int i=0; i<a.length(); i++){
                Purchase p = Purchase.buildFromString(a.getString(i));
                result.add(p);
            }
        }
        catch(Exception e){
            if(debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
        return result;
    }

    /**
     * Stops all the asynchronous tasks that are being executed for verifying the active purchases.
     */
    synchronized void stopVerifier(){
        // Iterate over a copy, as stopping the tasks removes them from the map
        for(Iterator<Purchase> it = new ArrayList<Purchase>(this.activeTasks.keySet()).iterator(); it.hasNext();){
           Purchase p = it.next();
           stopTasksForPurchase(p);
        }
    }
    
    /**
     * Verifies a purchase against every configured ReceiptVerifierServer. The purchase is 
     * stored as unverified until a server answers; if every server fails, the verification 
     * is retried later.
     * @param purchase The purchase to validate. 
     * @param listener A listener to be notified of the result of the verification.
     */
    void verifyReceipt(Purchase purchase, ReceiptValidatorListener listener){
        // A base of 1 second makes the first retry wait 2 seconds.
        verifyReceipt(purchase, listener, 1);
    }
    
    /**
     * Verifies a purchase against every configured ReceiptVerifierServer. The purchase is 
     * stored as unverified until a server answers; if every server fails, the verification 
     * is retried later.
     * @param purchase The purchase to validate.
     * @param listener A listener to be notified of the result of the verification.
     * @param secondsToRetry The base number of seconds used to compute the delay of the next 
     *                       retry in case of failure. 
     */
    private void verifyReceipt(Purchase purchase, ReceiptValidatorListener listener, int secondsToRetry){
        Logger.log(this, "Verifying purchase: %s", purchase);
        // The purchase is stored before any network call. If the process dies mid-verification,
        // retryUnverifiedPurchases still finds it.
        this.addUnverifiedPurchase(purchase);
        
        // All tasks of this attempt share one SyncData. Each retry gets a fresh one with failCount
        // 0 and finished false.
        SyncData syncData = new SyncData();
        syncData.secondsToRetry = secondsToRetry;
        ValidateReceiptTask[] tasks = new ValidateReceiptTask[this.serversAddresses.length];

        JSONObject jsonPayload;
        
        // A null or empty payload is not sent
        
        try {
            
            // The payload is requested once per attempt and the same JSON object is shared by
            // every server task.
            Map<String, String> payload = this.payloadBuilder.onPayloadRequested();
            
            if (payload != null && !payload.isEmpty()) {
                jsonPayload = new JSONObject(payload);
            } else {
                jsonPayload = null;
            }
            
        } catch (Exception e) {
            // the payload should always be a set of key->values, so
            // there is probably an invalid object here.
            
            if(this.debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
            
            jsonPayload = null;
        }
        
        
        int taskIndex = 0;
        for(String address: this.serversAddresses){
            address = address + SERVER_ADDRESS_SUFFIX;
            // The id is requested once per address, so tasks can carry different ids if the
            // provider's answer changes.
            String customPlayerId = this.customPlayerIdProvider.onCustomPlayerIdRequested();
            tasks[taskIndex++] = new ValidateReceiptTask(address, purchase, syncData, fiu, customPlayerId, listener, jsonPayload);
        }
        this.startTasksForPurchase(purchase, tasks);
    }
    
    /**
     * Registers the tasks of a purchase into the internal list and tell them to start.
     * @param purchase The purchase to be registered.
     * @param tasks    The tasks of the purchase to be registered.
     */
    private synchronized void startTasksForPurchase(Purchase purchase, ValidateReceiptTask[] tasks){
        // This replaces any earlier array stored for the same instance.
        this.activeTasks.put(purchase, tasks);
        
        // Run the tasks in parallel
        for(ValidateReceiptTask task: tasks){
            // AsyncTask.execute would run the tasks one after another on the serial executor. The
            // thread pool lets all servers be contacted at once.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Cancels all the tasks that have been registered for a purchase.
     * @param purchase The purchase to be stopped.
     */
    private synchronized void stopTasksForPurchase(Purchase purchase){
        // The entry is removed before cancelling, so a second stop for the same purchase does
        // nothing. cancel(true) may interrupt a blocked request, and onCancelled marks the task
        // aborted.
        ValidateReceiptTask[] tasks = this.activeTasks.remove(purchase);
        if(tasks != null){
            for(ValidateReceiptTask task: tasks){
                task.cancel(true);
            }
        }
    }

    
    private synchronized void addUnverifiedPurchase(Purchase purchase){
        try {
            JSONArray arr = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            String newEntryStr = purchase.toString();
            
            // Look if the same purchase is already stored
            boolean anyMatch = false;
            for(int i=0; i<arr.length(); i++){
                String current = arr.getString(i);
                // Matching uses the exact serialized string. Two instances count as the same
                // purchase only if they serialize identically.
                if(current.equals(newEntryStr)){
                    anyMatch = true;
                    break;
                }
            }
            
            // Add the new purchase only if it is not present
            if(!anyMatch){
                arr.put(newEntryStr);
                // apply writes in the background. The method is synchronized, so read-modify-write
                // cycles on this object do not interleave.
                sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, arr.toString()).apply();
            }
        } catch (Exception e) {
            if(this.debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }
    
    private synchronized void removeUnverifiedPurchase(Purchase purchase){
        try {
            JSONArray arr = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            
            // The array is rebuilt by filtering, which drops every matching copy, not just the
            // first.
            JSONArray arrCpy = new JSONArray(); // Needed for removal
            String entryToRemoveStr = purchase.toString();
            
            for(int i=0; i<arr.length(); i++){
                String current = arr.getString(i);
                if(!current.equals(entryToRemoveStr)) arrCpy.put(current);
            }
            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, arrCpy.toString()).apply();
        } catch (Exception e) {
            if(this.debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }
    
    private synchronized void addVerifiedPurchase(Purchase purchase){
        List<Purchase> current = this.getVerifiedPurchases();
        
        boolean anyMatch = false;
        String token = purchase.getToken();
        for(Iterator<Purchase> it = current.iterator(); it.hasNext();){
            Purchase p = it.next();
            // Verified entries are deduplicated by token, not by the full serialized string as in
            // the unverified list.
            if(p.getToken().equals(token)){
                anyMatch = true;
                break;
            }
        }
        
        if(!anyMatch){
            current.add(purchase);
            this.saveVerifiedPurchases(current);
        }
    }

    /**
     * Every stored entry with the same token is removed. Preferences are rewritten only if
     * something changed.
     */
    synchronized void removeVerifiedPurchase(Purchase purchase) {

        List<Purchase> current = this.getVerifiedPurchases();

        boolean anyRemoved = false;
        String token = purchase.getToken();
        for (Iterator<Purchase> it = current.iterator(); it.hasNext(); ) {
            Purchase p = it.next();
            if (p.getToken().equals(token)) {
                anyRemoved = true;
                it.remove();
            }
        }

        if (anyRemoved) {
            this.saveVerifiedPurchases(current);
        }
    }
    
    /**
     * The whole stored list is overwritten. Each entry keeps only what toString writes: original
     * JSON, signature and item type.
     */
    private synchronized void saveVerifiedPurchases(List<Purchase> purchases){
        try {
            JSONArray arr = new JSONArray();
            for(int i=0; i<purchases.size(); i++){
                Purchase p = purchases.get(i);
                String strRep = p.toString();
                arr.put(strRep);
            }
            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, arr.toString()).apply();
        } catch (Exception e) {
            if(this.debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }

    /**
     * Configures the PayloadBuilder.
     * @param payloadBuilder  Configures the payload builder.
     */
    void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        // A null argument maps to EMPTY, so later calls can skip a null check.
        this.payloadBuilder = payloadBuilder != null ? payloadBuilder : PayloadBuilder.EMPTY;
    }

    void setCustomPlayerIdProvider(CustomPlayerIdProvider provider){
        this.customPlayerIdProvider = provider != null ? provider : CustomPlayerIdProvider.EMPTY;
    }
    
    /**
     * Sends a purchase to one verification server and handles its answer. All the tasks 
     * started for the same purchase share one SyncData, so only the first final answer is 
     * handled and a retry is scheduled once every server has failed.
     *
     */
    private class ValidateReceiptTask extends AsyncTask<Void, Void, Void>{
      
        private final String serverAddress;
        private final Purchase purchase;
        private final SyncData sync;
        private final String fiu;
        private final String customPlayerId;
        private final ReceiptValidatorListener listener;
        private final JSONObject customPayload;
        
        private boolean aborted;
      
        ValidateReceiptTask(String serverAddress, Purchase purchase, SyncData sync, 
                            String fiu, String customPlayerId, ReceiptValidatorListener listener, 
                            JSONObject customPayload){
            this.serverAddress = serverAddress;
            this.purchase = purchase;
            this.sync = sync;
            this.listener = listener;
            this.fiu = fiu;
            this.customPlayerId = customPlayerId;
            this.customPayload = customPayload;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try{
                JSONObject parameters = new JSONObject();
                
                // The key order of this request does not matter. Only the signed string in
                // verifySignature depends on field order.
                parameters.accumulate("developerPayload", this.purchase.mDeveloperPayload);
                parameters.accumulate("itemType", this.purchase.mItemType);
                parameters.accumulate("orderId", this.purchase.mOrderId);
                parameters.accumulate("originalJson", this.purchase.mOriginalJson);
                parameters.accumulate("packageName", this.purchase.mPackageName);
                parameters.accumulate("signature", this.purchase.mSignature);
                parameters.accumulate("sku", this.purchase.mSku);
                parameters.accumulate("token", this.purchase.mToken);
                // udid is always sent as an empty string.
                parameters.accumulate("udid", "");
                parameters.accumulate("fiu", this.fiu);
                // The payload and player_id keys are omitted entirely when there is no value.
                if (customPayload != null) {
                    parameters.accumulate("payload", this.customPayload);
                }
                if (this.customPlayerId != null){
                    parameters.accumulate("player_id", this.customPlayerId);
                }
                
                Logger.log(ReceiptVerifier.class, "Sending validation request: %s", parameters);
                
                // The blocking call happens outside the lock, so servers are contacted in
                // parallel. Only handling of the answers is serialized.
                ReceiptVerifierServer.Result response = server.verify(this.serverAddress, parameters);

                synchronized(sync){
                    // The first final answer wins. Later answers from other servers, or from tasks
                    // already cancelled, are dropped.
                    if(aborted || sync.finished){
                        return null;
                    }
                    
                    switch(response.code){
                        case SUCCESS:
                            // A SUCCESS whose signature does not check out counts as one server
                            // failure, the same as KEEP_TRYING.
                            if(!verifySignature(response)){
                                this.handleError();
                                break;
                            }
                            // This flag is set before any callback runs, so sibling tasks waiting
                            // on the lock will drop their answers.
                            sync.finished = true;
                            
                            // The server returns the subscription's expiration time in seconds;
                            // it is stored in millis so that it is saved with the purchase.
                            if(purchase.isSubscription() && response.subscriptionExpireTimestampSec > 0L){
                                // For example, 1700000000 seconds becomes 1700000000000
                                // milliseconds.
                                purchase.setSubscriptionExpireTime(response.subscriptionExpireTimestampSec*1000l);
                            }

                            addVerifiedPurchase(purchase);
                            if(listener != null) listener.onValidReceipt(purchase);
                            stopTasksForPurchase(purchase);
                            removeUnverifiedPurchase(purchase);
                            break;

                        case KEEP_TRYING:
                            this.handleError();
                            break;
                            
                        case FAILURE:
                            // FAILURE is final. There is no retry, and the purchase leaves the
                            // unverified list without being added to the verified list.
                            sync.finished = true;
                            if(listener != null) listener.onInvalidReceipt(purchase);
                            stopTasksForPurchase(purchase);
                            removeUnverifiedPurchase(purchase);
                            break;
                    }
                }
            }
            catch(Exception e){
                // Any exception, including one from server.verify or reading a null response,
                // counts as one server failure.
                Logger.warn(ReceiptVerifier.this, e);
                this.handleError();
            }
            return null;
        }
        
        @Override
        protected void onCancelled(){
            this.aborted = true;
        }
        
        private void handleError(){
            synchronized(this.sync){
                // failCount is per attempt. The equality test means the retry is scheduled exactly
                // once, when the last server fails.
                sync.failCount++;
                
                // When every server has failed, create a new timer to retry later
                int length = serversAddresses.length;
                if(sync.failCount == length){
                    // Exponential backoff, capped at 32 seconds
                    final int secondsToRetry = Math.min(sync.secondsToRetry*2, 32);

                    Timer t = new Timer();
                    TimerTask task = new TimerTask(){
                        @Override
                        public void run(){
                            // The retry reuses the same instance. That replaces its activeTasks
                            // entry and the stored unverified entry is not duplicated.
                            verifyReceipt(purchase, listener, secondsToRetry);
                        }
                    };
                    // Timer takes milliseconds, so for example 32 seconds becomes 32000.
                    t.schedule(task, secondsToRetry*1000);
                    Logger.log(ReceiptVerifier.class, "Scheduling validation retry within %d seconds", secondsToRetry);
                }
            }
        }
        
        private boolean verifySignature(ReceiptVerifierServer.Result result){
            boolean verified;
            try{
                // The signed data is token + sku + Google's signature + timestamp,
                // followed by the expiration timestamp when there is one.
                PublicKey publicKey = Security.generatePublicKey(SECURITY_KEY);
                // The server must sign exactly this concatenation in this order. Reordering the
                // parts makes every check fail.
                String signedData = purchase.mToken 
                                  + purchase.mSku 
                                  + purchase.mSignature 
                                  + result.timestamp;

                // The expiration is part of the signed data only when it is positive.
                if (result.subscriptionExpireTimestampSec > 0) {
                    signedData += result.subscriptionExpireTimestampSec;
                }
                
                verified = Security.verify(publicKey, signedData, result.signature);
            }
            catch(Exception e){
                Logger.warn(ReceiptVerifier.this, e);
                // A bad key, malformed signature or other crypto error simply counts as not
                // verified.
                verified = false;
            }
            return verified;
        }
        
    }
    
    /**
     * One instance exists per verification attempt. All its fields are read and written while
     * holding the lock on the instance itself.
     */
    private static class SyncData {
        public int failCount = 0;
        public boolean finished = false;
        /**
         * This default is always overwritten by verifyReceipt before any task starts.
         */
        public int secondsToRetry = 2;
    }
    
    public interface ReceiptValidatorListener {
        public void onValidReceipt(Purchase purchase);
        public void onInvalidReceipt(Purchase purchase);
        public void onException(Exception e);
    }

}
