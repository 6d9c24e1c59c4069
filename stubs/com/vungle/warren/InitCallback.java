// Stand-in for the Vungle SDK (com.vungle.warren.InitCallback).
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable cause);

    void onAutoCacheAdAvailable(String placementReferenceId);
}
