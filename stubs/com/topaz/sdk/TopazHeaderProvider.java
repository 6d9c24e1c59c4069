// Stand-in for the Topaz analytics SDK (com.topaz.sdk): the session-header callback.
package com.topaz.sdk;

import java.util.Map;

public interface TopazHeaderProvider {
    Map<String, String> createHeader();
}
