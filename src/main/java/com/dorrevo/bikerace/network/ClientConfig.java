package com.dorrevo.bikerace.network;

import com.eldatec.libs.core.ServerSettings;

/** Where the OAuth push-registration API is and the app's key and secret for it. */
public class ClientConfig {
    private final String apiKey;
    private final String apiSecret;
    private final String region;

    public ClientConfig(String apiKey, String apiSecret, String region) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.region = region;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    /** The API's base address for the region, ending in "/". */
    public String getBaseUrl() {
        return ServerSettings.get("pushregistration", "https://push-registration.example/" + region + "/");
    }
}
