// Stand-in for the Topaz analytics SDK (com.topaz.sdk, not served by any registry): the store platform.
package com.topaz.sdk;

public enum Platform {
    GOOGLE,
    AMAZON
}
