/*
 * Holds a request body for OAuthRequestClient.buildRequest, either form fields or JSON text, both
 * kept in a single map. The builder always creates the form-encoded kind and fills the map through
 * addField.
 */
package com.dorrevo.bikerace.network;

import java.util.HashMap;

public class RequestBody {
  public static class RequestBodyBuilder {
    private RequestBody body;

    public RequestBodyBuilder() {
      this.body = new RequestBody(BodyType.FORM_URLENCODED);
    }

    public RequestBodyBuilder addField(String key, String value) {
      body.formFields.put(key, value);
      return this;
    }

    /**
     * Returns the same instance each time, so an addField call after build still changes a body
     * already handed out.
     */
    public RequestBody build() {
      return body;
    }
  }

  enum BodyType {
    JSON, FORM_URLENCODED
  };

  private HashMap<String, String> formFields = new HashMap<String, String>();
  private BodyType type;

  private RequestBody(BodyType type) {
    this.type = type;
  }

  public static RequestBodyBuilder builder() {
    return new RequestBodyBuilder();
  }

  BodyType getType() {
    return type;
  }

  HashMap<String, String> getFormFields() {
    if (BodyType.FORM_URLENCODED != type) {
      throw new IllegalStateException("Asking invalid data type");
    }
    return formFields;
  }

  /**
   * The JSON text is read from the "json" entry of the field map.
   */
  String getJson() {
    if (BodyType.JSON != type) {
      throw new IllegalStateException("Asking invalid data type");
    }
    return formFields.get("json");
  }
}
