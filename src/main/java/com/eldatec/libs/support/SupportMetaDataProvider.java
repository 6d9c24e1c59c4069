package com.eldatec.libs.support;

import java.util.Map;

/** Adds the game's own data to each support ticket. */
public interface SupportMetaDataProvider {
    void onTicketExtraDataRequested(Map<String, Object> metadata);
}
