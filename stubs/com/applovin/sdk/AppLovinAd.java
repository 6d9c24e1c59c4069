// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinAd): an ad; none is ever served here.
package com.applovin.sdk;

public interface AppLovinAd {
}
