package app.sdk.core.internal.network.api.client;

import android.util.Log;

import app.sdk.core.internal.network.api.SerendipityApi;
import app.sdk.core.internal.storage.SdkStorage;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit service for the SDK server named by the host app (see
 * {@link SdkStorage#getBaseUrl()}), one per base URL. Callbacks of enqueued calls run on OkHttp's
 * thread, never on the main thread.
 */
public class ApiClientFactory {

    private static final String TAG = "ApiClientFactory";
    // a reserved name that never resolves, so calls fail as offline until the app names a server
    private static final String NO_SERVER = "http://serendipity.invalid/";

    private static ApiClientFactory instance;

    public final SerendipityApi service;
    private final String baseUrl;

    private ApiClientFactory(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        this.service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(Runnable::run)
                .addConverterFactory(new GsonConverterFactory())
                .build()
                .create(SerendipityApi.class);
    }

    public static synchronized ApiClientFactory getInstance(SdkStorage storage) {
        String baseUrl = storage.getBaseUrl();
        if (baseUrl == null) {
            Log.e(TAG, "no " + SdkStorage.BASE_URL_META_DATA + " meta-data in the app's manifest");
            baseUrl = NO_SERVER;
        }
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ApiClientFactory(baseUrl);
        }
        return instance;
    }
}
