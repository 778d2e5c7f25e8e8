package com.renvolia.framework.model.okhttp3;

import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;

import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTP feed on OkHttp. startFeed() requests the url (a GET, or a POST of the post data) off
 * the main thread; the answer is then handed, on the main thread, to handleHeaders() and
 * parseData(), which subclasses override to parse it and notify their observers with the result
 * (or the Exception). A failed request (no answer, or an HTTP error status) is retried at once
 * until it has failed more than the maximum number of load errors; observers are then notified
 * with the IOException. With an update interval above 0 the feed is requested again that many
 * seconds after each answer or given-up failure; -1 loads it once. While the app is in the
 * background, polling waits unless background updates are on.
 */
public class Feed extends Observable {

    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Headers.Builder headers = new Headers.Builder();

    private String url;
    private RequestBody postData;
    private int updateInterval = -1;
    private int maxLoadErrors = 0;
    private int loadErrors = 0;
    private boolean backgroundUpdate = false;

    private Call call;
    /**
     * Raised by every start and stop, so an answer to an older request is dropped.
     */
    private int generation = 0;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!backgroundUpdate && MainApplication.isBackground()) {
                handler.postDelayed(this, updateInterval * 1000L);
            } else {
                load(generation);
            }
        }
    };

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setPostData(RequestBody postData) {
        this.postData = postData;
    }

    public void clearPostData() {
        postData = null;
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    /**
     * Replaces every header of that name; a null value removes them.
     */
    public void replaceHeader(String name, String value) {
        headers.removeAll(name);
        if (value != null) headers.add(name, value);
    }

    public void removeHeader(String name) {
        headers.removeAll(name);
    }

    /**
     * Seconds between loads; -1 (or 0) loads once.
     */
    public void setUpdateInterval(int secs) {
        updateInterval = secs;
    }

    public void setMaxLoadErrors(int n) {
        maxLoadErrors = n;
    }

    public void setBackgroundUpdate(boolean backgroundUpdate) {
        this.backgroundUpdate = backgroundUpdate;
    }

    public void startFeed() {
        stopFeed();
        loadErrors = 0;
        load(generation);
    }

    public void stopFeed() {
        generation++;
        handler.removeCallbacks(pollTask);
        if (call != null) call.cancel();
        call = null;
    }

    /**
     * Overridden by feeds that read the answer's headers; called before parseData.
     */
    public void handleHeaders(Headers headers) {
    }

    /**
     * Overridden by feeds that parse a stream (JSON); by default the answer goes to
     * parseData(InputSource) as XML.
     */
    public void parseData(InputStream in) {
        parseData(new InputSource(in));
    }

    /**
     * Overridden by feeds that parse XML with SAX.
     */
    public void parseData(InputSource in) {
    }

    private void load(final int gen) {
        if (url == null) {
            onLoadError(gen, new IOException("No url set"));
            return;
        }
        Request.Builder builder = new Request.Builder().url(url).headers(headers.build());
        if (postData != null) builder.post(postData);
        Log.d("Feed load: " + url);
        call = okHttpClient.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                onLoadError(gen, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        onLoadError(gen, new IOException("HTTP " + response.code() + " from " + url));
                        return;
                    }
                    final byte[] data = body.bytes();
                    final Headers responseHeaders = response.headers();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != generation) return;
                            loadErrors = 0;
                            try {
                                handleHeaders(responseHeaders);
                                parseData(new ByteArrayInputStream(data));
                            } catch (RuntimeException e) {
                                Log.e("Feed parse error: " + e);
                                setChanged();
                                notifyObservers(e);
                            }
                            schedulePoll(gen);
                        }
                    });
                } catch (IOException e) {
                    onLoadError(gen, e);
                }
            }
        });
    }

    private void onLoadError(final int gen, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation) return;
                Log.e("Feed load error (" + url + "): " + e.getMessage());
                if (++loadErrors <= maxLoadErrors) {
                    load(gen);
                    return;
                }
                loadErrors = 0;
                setChanged();
                notifyObservers(e);
                schedulePoll(gen);
            }
        });
    }

    private void schedulePoll(int gen) {
        if (gen == generation && updateInterval > 0) handler.postDelayed(pollTask, updateInterval * 1000L);
    }
}
