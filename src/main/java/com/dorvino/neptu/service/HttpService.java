/*
 * Static front end over one shared asynchronous HTTP client. Callers describe a request with
 * RequestBuilder: the URL, a method that defaults to GET, string parameters, a listener and a
 * token. build() fixes the target URL, and submit() dispatches on the method. Success and failure
 * both become an HttpResponse, which is handed to the listener with the caller's token so
 * concurrent requests can be told apart. A static block sets fixed headers and a five-second
 * timeout once, and addHeader adds headers to every later request.
 */
package com.dorvino.neptu.service;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.model.RequestToken;
import com.dorvino.neptu.model.response.HttpResponse;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

public class HttpService {

    private static final String TAG = "HttpService";
    /**
     * The backend's address as the request URLs name it. The system property "neptu.backend"
     * (e.g. http://127.0.0.1:8080) points the requests elsewhere; runs and tests set it.
     */
    public static final String BACKEND = "https://api.example";
    private static boolean useChinese = true;
    /**
     * Loopj's (fixNoHttpResponseException, httpPort, httpsPort) constructor: no workaround for
     * missing responses, with the standard ports 80 and 443.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    /**
     * Changes the shared client, so the header goes on every later request from every caller.
     */
    public static void addHeader(String key, String value) {
        client.addHeader(key, value);
    }

    static {
        // Runs once when the class loads; the version headers read MyApplication's context, which
        // must already be available at that point.
        client.addHeader("App-Key", "1234567890");
        client.addHeader("App-OS", "2");
        client.addHeader("App-OS-Model", "Android " + CommonUtils.getSdkVersion());
        client.addHeader("App-OS-SDK", CommonUtils.getSdkVersion());
        client.addHeader("App-OS-Release", CommonUtils.getOsVersion());
        client.addHeader("App-Package-Name", "Neptu");
        client.addHeader("App-Version-Name", CommonUtils.getVersionName(MyApplication.getMyContext()));
        client.addHeader("App-Version-Code", String.valueOf(CommonUtils.getVersionCode(MyApplication.getMyContext())));
        client.addHeader("App-Install-Time", "143565456");
        client.addHeader("App-Update-Time", "143565456");
        client.addHeader("App-UDID", "14356545645");
        client.addHeader("App-Language", "zh");
        client.setTimeout(5000);
    }


    /**
     * Returns at once, and the outcome reaches the listener through the response handler. DELETE
     * sends no parameters, and a null method sends nothing and never calls the listener. An
     * exception while starting the request is reported on the calling thread with code -1.
     */
    public static void submit(HttpRequest request) {
        AppLogger.info(TAG, "submit");
        AppLogger.info(TAG, request.toString());
        try {
            if (request.method == Method.POST) {
                client.post(request.url, request.params, newResponseHandler(request.token, request.listener));
            } else if (request.method == Method.GET) {
                client.get(request.url, request.params, newResponseHandler(request.token, request.listener));
            } else if (request.method == Method.DELETE) {
                client.delete(request.url, newResponseHandler(request.token, request.listener));
            } else if (request.method == Method.PUT) {
                client.put(request.url, request.params, newResponseHandler(request.token, request.listener));
            }
        } catch (Exception e) {
            if (request.listener != null) {
                request.listener.onResponse(request.token, new HttpResponse(
                        -1, "访问服务器发生错误"));
            }
        }
    }

    private static ResponseHandlerInterface newResponseHandler(final RequestToken token,
                                        final ResponseListener listener) {
        return new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                AppLogger.info(TAG, "=== onStart ===");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.info(TAG, "=== onSuccess ===");
                // A null body becomes an empty string; the bytes are decoded with the platform
                // default charset.
                String body = responseBody != null ? new String(responseBody) : "";
                AppLogger.info(TAG, body);
                deliverResponse(new HttpResponse(body));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                AppLogger.info(TAG, "=== onFailure ===");
                AppLogger.info(TAG, "statusCode: " + statusCode);
                // Status 0 is mapped to -1, the same code submit reports when sending itself
                // fails.
                deliverResponse(new HttpResponse(
                        statusCode == 0 ? -1 : statusCode, error.getMessage()));
            }

            @Override
            public void onRetry(int retryNo) {
                AppLogger.info(TAG, "onRetry: " + retryNo);
            }

            // With no listener the outcome is dropped.
            private void deliverResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(token, response);
                }
            }
        };
    }

    public static class HttpRequest {
        private String url;
        private Method method;
        private RequestParams params;
        private ResponseListener listener;
        private RequestToken token;

        public HttpRequest(RequestBuilder builder) {
            // A URL starting with BACKEND keeps the rest of its path but takes the property's base
            // instead, so BACKEND + "/user" becomes that base + "/user". Other URLs stay as given,
            // and the property is read again on each build.
            this.url = builder.url.startsWith(BACKEND) ? System.getProperty("neptu.backend", BACKEND)
                    + builder.url.substring(BACKEND.length()) : builder.url;
            this.method = builder.method;
            this.params = new RequestParams(builder.params);
            this.listener = builder.listener;
            this.token = builder.token;
        }

        @Override
        public String toString() {
            // Logs the parameters as a side effect, so submit's logging writes them twice.
            AppLogger.info(TAG, "param is " + params);
            return new StringBuilder().append(method.toString()).append(" ")
                    .append(url).append(params != null ? "?" + params.toString() : "")
                    .toString();
        }
    }

    public static class RequestBuilder {
        private String url;
        private Method method;
        /**
         * A key added twice keeps its last value.
         */
        private Map<String, String> params = new HashMap<>();
        private ResponseListener listener;
        private RequestToken token;

        public RequestBuilder(String url, Method method) {
            this.url = url;
            this.method = method;
        }

        public RequestBuilder(String url) {
            this(url, Method.GET);
        }

        public RequestBuilder method(Method m) {
            this.method = m;
            return this;
        }

        public RequestBuilder addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestBuilder addParam(String key, int value) {
            return addParam(key, String.valueOf(value));
        }

        public RequestBuilder responseListener(ResponseListener l) {
            listener = l;
            return this;
        }

        public RequestBuilder requestToken(RequestToken token) {
            this.token = token;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }

    }

    public static enum Method {
        GET, POST, DELETE, PUT;
    }

    /**
     * Called from the handler's callbacks, or directly on the submitting thread when sending
     * throws; the token is whatever the builder was given, possibly null.
     */
    public static interface ResponseListener {
        public void onResponse(RequestToken token, HttpResponse response);
    }
}
