/*
 * Starting config for the builder: proxy URL from server settings with a fallback, fixed
 * knowledge-base values, and no proxy user, key or repo.
 */
package com.eldatec.libs.support.provider.top;

import com.eldatec.libs.support.SupportConfig;

public class DefaultSupportConfig extends SupportConfig {

    public DefaultSupportConfig() {
        setProxyUrl(com.eldatec.libs.core.ServerSettings.get("support.proxy", "https://helpdesk.example/"));
        setKbBucket("YOUR_KB_BUCKET");
        setKbAccessKey("YOUR_KB_ACCESS_KEY");
        setKbSecretKey("YOUR_KB_SECRET_KEY");
    }

}
