// Stand-in for the adspot cross-promo video SDK (com.eldatec.libs.adspot, the maker's ad network SDK, not in this tree).
package com.eldatec.libs.adspot;

public interface ITFGAdNetListener {
    void onTFGAdNetReady(String placementId);

    void onTFGAdNetStart(String placementId);

    void onTFGAdNetFinish(String placementId, TFGAdNet.FinishState state);

    void onTFGAdNetError(TFGAdNet.TFGAdNetError error, String placementId);
}
