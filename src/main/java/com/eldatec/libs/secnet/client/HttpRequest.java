package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

///Clase que permite la creación de "requests" HTTP con el objetivo de facilitar su consumo
public class HttpRequest {

    private static final String CHARSET = "UTF-8";
    private static final HttpClient defaultHttpClient;
    static {
        defaultHttpClient = new HttpClient(4);
    }
    private HttpClient customHttpClient = defaultHttpClient;

    Context context;

    //request
    HttpMethod method;
    String url;
    Map<String, String> headers;
    Map<String, String> queryParams;
    HttpBody body;

    //settings
    boolean secureNetworkingEnabled;
    boolean handleResponseInBackground;
    int connectTimeout;
    int readTimeout;
    String encoding;

    ///Constructor de Request
    HttpRequest(Context context) {
        this.context = context.getApplicationContext();

        withMethod(HttpMethod.GET);
        withConnectTimeout(30000);
        withReadTimeout(30000);
        withSecureNetworking(true);
        withHandleResponseInBackground(false);
        withEncoding(CHARSET);
    }

    ///Establece el método HTTP
    HttpRequest withMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    ///Establece el tipo de contenido HTTP del "request"
    public HttpRequest withContentType(String contentType) {
        return withHeader("Content-Type", contentType, false);
    }

    ///Establece la url de publicación
    public HttpRequest withUrl(String url) {
        this.url = url;
        return this;
    }

    ///Establece la cabecera HTTP especificada.
    ///El valor de la cabecera será codificado en "url-encoding" por defecto.
    public HttpRequest withHeader(String name, Object value) {
        return withHeader(name, value, true);
    }

    ///Establece la cabecera HTTP parametrizada.
    ///Permite especificar si se debe realizar o no la codificación del valor (via UrlEncoding).
    public HttpRequest withHeader(String name, Object value, boolean encodeValue) {
        if(this.headers == null) {
            this.headers = new HashMap<>();
        }
        try {
            String encodedValue = String.valueOf(value);
            if (encodeValue) {
                encodedValue = URLEncoder.encode(encodedValue, CHARSET);
            }
            this.headers.put(name, encodedValue);
        } catch (UnsupportedEncodingException e) {
            //Muy improbable... solo por si acaso
            throw new IllegalArgumentException("Invalid header: " + name + "=" + value, e);
        }

        return this;
    }

    ///Establece la colección de cabeceras HTTP indicada.
    ///Permite especificar si se debe realizar o no la codificación de los valores (via UrlEncoding).
    public HttpRequest withHeaders(Map<String, Object> headers, boolean encoded) {
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            withHeader(header.getKey(), header.getValue(), encoded);
        }
        return this;
    }

    ///Establece la colección de cabeceras HTTP especificada.
    ///El valor de las cabeceras serán codificados en "url-encoding" por defecto.
    public HttpRequest withHeaders(Map<String, Object> headers) {
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            withHeader(header.getKey(), header.getValue());
        }
        return this;
    }

    ///Establece la correspondiente cabecera HTTP para permitir el uso de autenticación básica.
    public HttpRequest withBasicAuth(String username, String password) {
        String auth64 = Base64.encodeToString(
                username.concat(":").concat(password).getBytes(), Base64.NO_WRAP);
        return withHeader("Authorization", "Basic ".concat(auth64), false);
    }

    ///Establece el parámetro HTTP en la consulta indicada.
    ///El valor del parámetro será codificado en "url-encoding" por defecto.
    public HttpRequest withQueryParam(String name, Object value) {
        if(this.queryParams == null) {
            this.queryParams = new HashMap<>();
        }
        try {
            String encodedValue = String.valueOf(value);
            encodedValue = URLEncoder.encode(encodedValue, CHARSET);
            this.queryParams.put(name, encodedValue);
        } catch (UnsupportedEncodingException e) {
            //Muy improbable... solo por si acaso
            throw new IllegalArgumentException("Invalid query param: " + name + "=" + value, e);
        }
        return this;
    }

    ///Establece el cuerpo HTTP del "request" con el contenido binario indicado
    public HttpRequest withBody(byte[] content) {
        this.body = new HttpBody(content);
        return this;
    }

    ///Establece el cuerpo HTTP del "request" con el contenido de texto indicado
    public HttpRequest withBody(String content) {
        this.body = new HttpBody(content);
        return this;
    }

    ///Establece el cuerpo HTTP del "request" con el contenido en formato JSONObject indicado
    public HttpRequest withBody(JSONObject jsonObject) {
        this.body = new HttpBody(jsonObject.toString());
        return this;
    }

    ///Establece el tiempo máximo (en milisegundos) durante el cual el cliente intentará establecer la conexión
    public HttpRequest withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    ///Establece el tiempo máximo (en milisegundos) durante el cual el cliente intentará obtener la respuesta
    public HttpRequest withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    ///Especifica el tipo de encoding utilizado
    public HttpRequest withEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    ///Determina si el cliente debe realizar conexiones seguras (mediante TFGSecureUrlConnection)
    public HttpRequest withSecureNetworking(boolean secure) {
        this.secureNetworkingEnabled = secure;
        return this;
    }

    ///Determina si se quiere recibir la llamada con respecto a la respuesta en el Thread principal o no. false ser encarga de encolar la respuesta en el mainLoopLooper.
    public HttpRequest withHandleResponseInBackground(boolean handleResponseInBackground) {
        this.handleResponseInBackground = handleResponseInBackground;
        return this;
    }

    ///Establece el cliente personalizado.
    public HttpRequest withHttpClient(HttpClient httpClient) {
        this.customHttpClient = httpClient;
        return this;
    }

    ///Devuelve la url parametrizada con la query
    public String buildUrl() {
        String finalUrl = url;

        //..si hubiera params..
        if(queryParams != null
                && !queryParams.isEmpty()) {

            StringBuilder builder = new StringBuilder();

            boolean isFirst = url == null || url.indexOf('?') < 0;
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                char pref = isFirst ? '?' : '&';
                builder.append(pref)
                        .append(param.getKey())
                        .append('=')
                        .append(param.getValue());
                isFirst = false;
            }

            finalUrl += builder.toString();
        }

        return finalUrl;
    }

    ///Utilizado para componer cada tipo de llamada (sync, async)
    HttpResponse execute() {
        return customHttpClient.execute(context, this);
    }

    ///Utilizado para componer cada tipo de llamada (sync, async)
    void executeAsync(final ResponseListener responseListener) {
        customHttpClient.executeAsync(context, this, responseListener);
    }

    ///Arranca la llamada HTTP con el método GET de manera síncrona
    public HttpResponse get() {
        return withMethod(HttpMethod.GET).execute();
    }

    ///Arranca la llamada HTTP con el método GET de manera asíncrona
    public void getAsync(final ResponseListener responseListener) {
        withMethod(HttpMethod.GET).executeAsync(responseListener);
    }

    ///Arranca la llamada HTTP con el método POST de manera síncrona
    public HttpResponse post() {
        return withMethod(HttpMethod.POST).execute();
    }

    ///Arranca la llamada HTTP con el método POST de manera asíncrona
    public void postAsync(final ResponseListener responseListener) {
        withMethod(HttpMethod.POST).executeAsync(responseListener);
    }

    ///Arranca la llamada HTTP con el método HEAD de manera síncrona
    public HttpResponse head() {
        return withMethod(HttpMethod.HEAD).execute();
    }

    ///Arranca la llamada HTTP con el método HEAD de manera asíncrona
    public void headAsync(final ResponseListener responseListener) {
        withMethod(HttpMethod.HEAD).executeAsync(responseListener);
    }

    ///Arranca la llamada HTTP con el método OPTIONS de manera síncrona
    public HttpResponse options() {
        return withMethod(HttpMethod.OPTIONS).execute();
    }

    ///Arranca la llamada HTTP con el método OPTIONS de manera asíncrona
    public void optionsAsync(final ResponseListener responseListener) {
        withMethod(HttpMethod.OPTIONS).executeAsync(responseListener);
    }

    ///Arranca la llamada HTTP con el método PUT de manera síncrona
    public HttpResponse put() {
        return withMethod(HttpMethod.PUT).execute();
    }

    ///Arranca la llamada HTTP con el método PUT de manera asíncrona
    public void putAsync(final ResponseListener responseListener) {
        withMethod(HttpMethod.PUT).executeAsync(responseListener);
    }

    ///Arranca la llamada HTTP con el método DELETE de manera síncrona
    public HttpResponse delete() {
        return withMethod(HttpMethod.DELETE).execute();
    }

    ///Arranca la llamada HTTP con el método DELETE de manera asíncrona
    public void deleteAsync(final ResponseListener responseListener) {
        withMethod(HttpMethod.DELETE).executeAsync(responseListener);
    }

    ///Arranca la llamada HTTP con el método TRACE de manera síncrona
    public HttpResponse trace() {
        return withMethod(HttpMethod.TRACE).execute();
    }

    ///Arranca la llamada HTTP con el método TRACE de manera asíncrona
    public void traceAsync(final ResponseListener responseListener) {
        withMethod(HttpMethod.TRACE).executeAsync(responseListener);
    }

    ///Instancía el objeto HttpRequest
    public static HttpRequest create(Context context) {
        return new HttpRequest(context);
    }

}
