/*
 * Retrofit builds the implementation from these annotations. Each path is relative and is appended
 * to the base URL chosen by ApiClientFactory. register and authenticate go out without a token.
 * The other calls send the stored token in the Authorization header and the client and framework
 * ids as query parameters.
 */
package app.sdk.core.internal.network.api;

import com.google.gson.JsonObject;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestRegistration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDelete;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseExport;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseProfiles;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.socioeconomic.SeiPostcode;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The SDK server's calls. Calls of a registered framework carry its token and ids.
 */
public interface SerendipityApi {

    /**
     * The body is serialised by GsonConverterFactory. The answer carries the framework id, token
     * and expiry that RegistrationCallback stores.
     */
    @POST("v1/register")
    Call<ResponseRegistration> register(@Body RequestRegistration registration);

    /**
     * Credentials travel in the body; ConnectionManager.authenticate uses this call.
     */
    @POST("v1/auth")
    Call<ResponseAuthentication> authenticate(@Body RequestAuthentication authentication);

    /**
     * Extends the token named in the header; the expiry in the answer replaces the stored one.
     */
    @POST("v1/session")
    Call<ResponseAuthentication> resumeSession(@Header("Authorization") String token,
                                               @Query("client_id") String clientId,
                                               @Query("framework_id") String frameworkId);

    /**
     * The version query parameter is passed on as the caller gives it.
     */
    @GET("v1/profiles")
    Call<ResponseProfiles> getProfiles(@Header("Authorization") String token, @Query("client_id") String clientId,
                                       @Query("framework_id") String frameworkId, @Query("version") String version);

    /**
     * A POST, because the search request travels as a JSON body.
     */
    @POST("v1/pois")
    Call<ResponsePOI> getPois(@Header("Authorization") String token, @Query("client_id") String clientId,
                              @Query("framework_id") String frameworkId, @Body JsonObject request);

    @GET("v1/config")
    Call<ResponseConfig> getConfig(@Header("Authorization") String token, @Query("client_id") String clientId,
                                   @Query("framework_id") String frameworkId);

    /**
     * This is TokenFetcher's upload. The answer is kept as a raw JsonObject, and only its HTTP
     * status is used.
     */
    @POST("v1/data")
    Call<JsonObject> uploadData(@Header("Authorization") String token, @Query("client_id") String clientId,
                                @Query("framework_id") String frameworkId, @Body JsonObject data);

    /**
     * The coordinates go as the lat and lon query parameters, so they appear in the request URL.
     */
    @GET("v1/classification")
    Call<SeiPostcode> getClassification(@Header("Authorization") String token, @Query("client_id") String clientId,
                                        @Query("framework_id") String frameworkId, @Query("lat") double latitude,
                                        @Query("lon") double longitude);

    @GET("v1/export")
    Call<ResponseExport> getFWExportDataId(@Header("Authorization") String token, @Query("client_id") String clientId,
                                           @Query("framework_id") String frameworkId);

    /**
     * A 2xx answer leads DeleteCallback to wipe all local data.
     */
    @DELETE("v1/framework")
    Call<ResponseDelete> deleteFramework(@Header("Authorization") String token, @Query("client_id") String clientId,
                                         @Query("framework_id") String frameworkId);
}
