package com.eldatec.libs.secnet.client;

import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

///Clase para la representación de la respuesta proveniente del cliente HTTP.
public class HttpResponse {

    ///Código devuelto por la respuesta HTTP
    int statusCode;

    ///Texto devuelto por la respuesta
    String statusMessage;

    ///Cuerpo devuelto por la respuesta
    HttpBody body;

    ///Cabeceras HTTP devueltas por la respuesta HTTP
    Map<String, List<String>> headers;

    ///Obtiene el código devuelto por la respuesta HTTP
    public int getStatusCode() {
        return statusCode;
    }

    ///Obtiene el texto devuelto por la respuesta
    public String getStatusMessage() {
        return statusMessage;
    }

    ///Obtiene el cuerpo en contenido de texto devuelto por la respuesta
    public String getBody() {
        return body == null? null : body.getStringBody();
    }

    ///Obtiene el cuerpo en contenido binario devuelto por la respuesta
    public byte[] getRawBody() {
        return body == null? null : body.getRawBody();
    }

    ///Obtiene las cabeceras HTTP devueltas por la respuesta HTTP
    public Map<String, List<String>> getHeaders() {
        return headers == null? Collections.<String, List<String>>emptyMap() :
                Collections.unmodifiableMap(headers);
    }

    ///Obtiene el cuerpo devuelto por la respuesta parseado como un JSONObject
    public JSONObject getBodyAsJson() {
        JSONObject jsonObject = null;
        String body = getBody();
        if(!TextUtils.isEmpty(body)) {
            try {
                jsonObject = new JSONObject(body);
            } catch (JSONException e) {
                Logger.warn(this, "Couldn't parse body", e);
            }
        }

        return jsonObject;
    }

    ///Proporciona el valor de la respuesta representada en forma de string.
    @Override
    public String toString() {
        return "HttpResponse[" +
                "code=" + statusCode +
                ", message='" + statusMessage + '\'' +
                ']';
    }

    ///Inicia una respuesta por un fallo cliente
    public static HttpResponse forClientFailure(Throwable e) {
        HttpResponse response = new HttpResponse();
        response.statusCode = 0;
        response.statusMessage = "Client failure: " + e.getMessage();
        return response;
    }
}
