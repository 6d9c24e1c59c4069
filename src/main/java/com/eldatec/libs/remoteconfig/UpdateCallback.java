/*
 * Default hooks: every config is accepted and no additional URL parameters are supplied.
 */
package com.eldatec.libs.remoteconfig;

import java.util.Map;

import org.json.JSONObject;

public class UpdateCallback {

      public boolean shouldAcceptConfig(JSONObject config){
          return true;
      }


    public Map<String, String> retrieveAdditionalParams() {
        return null;
    };

}
