package com.sytarix.http;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Stand-in for the host's http module: asynchronous requests over okhttp.
 * <p>
 * The system property {@value #REDIRECT_PROPERTY} points fixed hosts elsewhere, as comma-separated
 * {@code host=address:port} pairs: a request to such a host goes over plain http to that address.
 * It is how a run on one machine reaches the local collect server.
 */
public class HttpRequestFactory {

    public static final String REDIRECT_PROPERTY = "sytarix.http.redirect";

    private static final HttpRequestFactory INSTANCE = new HttpRequestFactory();

    private final HttpRequest defaultTimeoutHttpRequest = new HttpRequest(new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(new RedirectInterceptor())
            .build());

    public static HttpRequestFactory getInstance() {
        return INSTANCE;
    }

    public HttpRequest getDefaultTimeoutHttpRequest() {
        return defaultTimeoutHttpRequest;
    }

    public static class HttpRequest {

        private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
        private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

        private final OkHttpClient client;

        HttpRequest(OkHttpClient client) {
            this.client = client;
        }

        public void get(String url, Callback callback) {
            client.newCall(new Request.Builder().url(url).get().build()).enqueue(callback);
        }

        public void postJsonWithHeaders(String url, String json, Map<String, String> headers, Callback callback) {
            Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
            addHeaders(builder, headers);
            client.newCall(builder.build()).enqueue(callback);
        }

        /**
         * A multipart form: each param a field, each file a part named by its key.
         */
        public void postParamsWithHeadersAndFiles(String url, Object tag, Map<String, String> params, Map<String, String> headers,
                                                  Map<String, File> files, Callback callback) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                body.addFormDataPart(file.getKey(), file.getValue().getName(), RequestBody.create(OCTET_STREAM, file.getValue()));
            }
            Request.Builder builder = new Request.Builder().url(url).tag(tag).post(body.build());
            addHeaders(builder, headers);
            client.newCall(builder.build()).enqueue(callback);
        }

        private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
    }

    private static class RedirectInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String redirect = System.getProperty(REDIRECT_PROPERTY, "");
            for (String pair : redirect.split(",")) {
                String[] hostAndTarget = pair.trim().split("=", 2);
                if (hostAndTarget.length == 2 && hostAndTarget[0].equals(request.url().host())) {
                    HttpUrl target = HttpUrl.get("http://" + hostAndTarget[1]);
                    HttpUrl url = request.url().newBuilder().scheme("http").host(target.host()).port(target.port()).build();
                    request = request.newBuilder().url(url).build();
                    break;
                }
            }
            return chain.proceed(request);
        }
    }
}
