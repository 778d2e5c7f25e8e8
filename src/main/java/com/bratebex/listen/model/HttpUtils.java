/*
 * Sends PATCH, DELETE and POST requests through the shared OkHttp client from Feed and reports
 * each outcome to one listener. Every public method builds a Request and hands it to sendRequest,
 * which enqueues it, so results arrive on an OkHttp callback thread, not the caller's. The
 * listener is a single instance field read when each response arrives, so set it before sending.
 * Every request made through the same instance reports to whichever listener is current at that
 * moment.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * onSuccess receives the request URL and the parsed body. onFailure also receives the HTTP
     * method and a code: -1 for a network failure, -2 for an exception while handling the
     * response, otherwise the HTTP status.
     */
    public interface ResponseListener {
        public void onSuccess(String url, JSONObject object);
        public void onFailure(String url, String method, int httpCode);
        // httpCode:
        // -1: failed
        // -2: exception
        // otherwise: HTTP error code
    }

    /**
     * Used only for the JSON body of post(url, body). Empty bodies are created with no media type.
     */
    private static final MediaType FORM = MediaType.parse("application/json");
    private static final String CONTENT_TYPE = "application/json";

    private ResponseListener responseListener = null;
    public void setResponseListener(ResponseListener listener) {
        responseListener = listener;
    }

    public void patch(String urlStr) {
        Log.d(TAG, "patch()");
        if (urlStr == null) return;
        // A null URL, or one not starting with "http", is dropped silently and the listener is
        // never called.
        if (!urlStr.startsWith("http")) return;

        Log.d(TAG, "url: " + urlStr);

        // OkHttp requires a request body for PATCH, so an empty one is sent.
        RequestBody body = RequestBody.create(new byte[0], null);
        Request req = new Request.Builder()
                .url(urlStr)
                .addHeader("Content-Type", CONTENT_TYPE)
                .addHeader("Authorization", ListenMainApplication.getInstance().getAuthorizationToken())
                .patch(body)
                .build();
        sendRequest(req);
    }

    /**
     * Unlike patch and post, there is no "http" prefix check. A string OkHttp cannot parse makes
     * Request.Builder.url throw IllegalArgumentException on the caller's thread.
     */
    public void delete(String urlStr) {
        Log.d(TAG, "delete()");
        if (urlStr == null) return;
        Log.d(TAG, "url: " + urlStr);

        Request req = new Request.Builder()
                .url(urlStr)
                .addHeader("Authorization", ListenMainApplication.getInstance().getAuthorizationToken())
                .delete()
                .build();
        sendRequest(req);
    }

    public void post(String urlStr, String formBodyText) {
        Log.d(TAG, "post()");
        if (urlStr == null) return;
        if (!urlStr.startsWith("http")) return;

        Log.d(TAG, "url: " + urlStr);

        RequestBody body = null;
        if (formBodyText != null) {
            Log.d(TAG, "formBody: " + formBodyText);
            body = RequestBody.create(formBodyText, FORM);
        } else {
            // A null body text still sends a POST with an empty body.
            body = RequestBody.create(new byte[0], null);
        }

        Request req = new Request.Builder()
                .url(urlStr)
                .addHeader("Content-Type", CONTENT_TYPE)
                .addHeader("Authorization", ListenMainApplication.getInstance().getAuthorizationToken())
                .post(body)
                .build();
        sendRequest(req);
    }

    /**
     * This overload sends neither an Authorization nor a Content-Type header.
     */
    public void post(String urlStr) {
        Log.d(TAG, "post()");
        if (urlStr == null) return;
        if (!urlStr.startsWith("http")) return;

        Log.d(TAG, "url: " + urlStr);

        RequestBody body = RequestBody.create(new byte[0], null);
        Request req = new Request.Builder()
                .url(urlStr)
                .post(body)
                .build();
        sendRequest(req);
    }

    private void sendRequest(final Request request) {
        Log.d(TAG, "sendRequest()");
        Feed.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure()");
                Log.e(TAG, "Exception: " + e.getMessage());
                // Connection errors, timeouts and cancellations all report -1.
                if (responseListener != null)
                    responseListener.onFailure(request.url().toString(), request.method(), -1);
            }

            @Override
            public void onResponse(Call call, Response resp) {
                Log.d(TAG, "onResponse()");
                try {
                    if (resp.isSuccessful()) {
                        Log.d(TAG, "response: " + resp.toString());
                        // Reads the whole body as one string, which also closes the response body.
                        String json = resp.body().string();
                        if (responseListener != null) {
                            try {
                                // A 2xx reply that is not a JSON object, including an empty body,
                                // is still reported as a success, with an empty JSONObject.
                                responseListener.onSuccess(request.url().toString(), new JSONObject(json));
                            } catch (JSONException e) {
                                responseListener.onSuccess(request.url().toString(), new JSONObject());
                            }
                        }
                    } else {
                        Log.e(TAG, "response: " + resp.toString());
                        // A non-2xx body is closed unread, and its status, for example 404, is
                        // passed as the code.
                        resp.close();
                        if (responseListener != null)
                            responseListener.onFailure(request.url().toString(), request.method(), resp.code());
                    }
                } catch(Exception ex) {
                    // Any exception here, including an IOException from reading the body or one
                    // thrown by the listener's own onSuccess, reports -2. A listener that throws
                    // inside onSuccess therefore also receives onFailure for the same request.
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    ex.printStackTrace();
                    if (responseListener != null)
                        responseListener.onFailure(request.url().toString(), request.method(), -2);
                }
            }
        });
    }

}
