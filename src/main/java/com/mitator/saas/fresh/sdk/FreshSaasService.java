/*
 * Declares the SaaS server's HTTP endpoints as a Retrofit interface. Each method returns a Call
 * that has not been run yet; the caller executes it. A caller first obtains an access token from
 * token and then passes it as the authorization header of the other calls. Most answers arrive
 * wrapped in GeneralResponse. token and getProductConfig return the raw body instead, so the
 * caller parses it. transaction, stocktaking, damage and uploadProductsConfig take a prebuilt
 * RequestBody, leaving serialization and media type to the caller.
 */
package com.mitator.saas.fresh.sdk;

import com.mitator.saas.fresh.domain.ProductVersion;
import com.mitator.saas.fresh.domain.commodity.CommodityReq;
import com.mitator.saas.fresh.domain.commodity.CommodityResp;
import com.mitator.saas.fresh.domain.modelupdate.LatestVersionDTO;
import com.mitator.saas.fresh.domain.modelupdate.ModelUpgradeRecordVO;
import com.mitator.saas.fresh.response.GeneralResponse;
import com.mitator.saas.fresh.response.LicenseNoBean;
import com.mitator.saas.fresh.vm.AndroidDeviceVM;
import com.mitator.saas.fresh.vm.AppUpdatedRecordVM;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The SaaS server's endpoints, relative to the configured server URL. Every call but token carries
 * "Bearer &lt;access token&gt;".
 */
public interface FreshSaasService {
    /**
     * Client credentials: authorization is "Basic &lt;appAuth&gt;"; the answer is
     * {access_token, expires_in (ms), token_type}.
     */
    @POST("oauth/token")
    Call<ResponseBody> token(@Query("grant_type") String grantType, @Header("Authorization") String authorization);

    /**
     * data is the licence file text.
     */
    @POST("device/activate")
    Call<GeneralResponse<String>> activate(@Body AndroidDeviceVM device, @Header("Authorization") String authorization);

    /**
     * Takes the same device description as activate and also answers with a String in data.
     */
    @POST("device/trial")
    Call<GeneralResponse<String>> trial(@Body AndroidDeviceVM device, @Header("Authorization") String authorization);

    /**
     * Answers with no data, so only the code and message tell the outcome.
     */
    @POST("device/deactivate")
    Call<GeneralResponse<Void>> deactivate(@Body AndroidDeviceVM device, @Header("Authorization") String authorization);

    /**
     * The answer's code tells whether the licence was deactivated on the server.
     */
    @POST("device/check")
    Call<GeneralResponse<Long>> check(@Body AndroidDeviceVM device, @Header("Authorization") String authorization);

    /**
     * Looks up the store number, store name and device number tied to a licence number.
     */
    @GET("license/info")
    Call<GeneralResponse<LicenseNoBean>> getLicenseNo(@Query("licenseNo") String licenseNo, @Header("Authorization") String authorization);

    /**
     * Takes only the licence number as a query parameter and answers with a String in data.
     */
    @GET("mqtt/token")
    Call<GeneralResponse<String>> getMqttToken(@Query("licenseNo") String licenseNo, @Header("Authorization") String authorization);

    /**
     * Like getMqttToken, keyed by the licence number and answering with a String.
     */
    @GET("mqtt/password")
    Call<GeneralResponse<String>> getMQTTPassword(@Query("licenseNo") String licenseNo, @Header("Authorization") String authorization);

    /**
     * Read raw: {code, message, data}, data being the options object of that type, or null.
     */
    @GET("store/options")
    Call<ResponseBody> getProductConfig(@Query("storeNo") String storeNo, @Query("optionType") String optionType, @Header("Authorization") String authorization);

    /**
     * Unlike the GET, the header comes first and the options go as a prebuilt body rather than as
     * query parameters.
     */
    @POST("store/options")
    Call<GeneralResponse<Void>> uploadProductsConfig(@Header("Authorization") String authorization, @Body RequestBody body);

    /**
     * Sends the whole product list in one request, with each price in fen.
     */
    @POST("commodity/batch")
    Call<GeneralResponse<Void>> uploadProduct(@Body List<CommodityReq> products, @Header("Authorization") String authorization);

    /**
     * The store's products changed after the given epoch ms (0: all).
     */
    @GET("commodity")
    Call<GeneralResponse<List<CommodityResp>>> fetchProduct(@Query("storeNo") String storeNo, @Query("updatedAfter") long updatedAfter, @Header("Authorization") String authorization);

    /**
     * Sets whether a product of the store is on sale; selling is 1 or 0.
     */
    @PUT("commodity/selling")
    Call<GeneralResponse<Void>> setProductSelling(@Query("storeNo") String storeNo, @Query("productNo") String productNo, @Query("startSaleTime") String startSaleTime, @Query("selling") int selling, @Header("Authorization") String authorization);

    /**
     * Takes a prebuilt body, so the caller chooses its content and media type.
     */
    @POST("edge/transaction")
    Call<GeneralResponse<Void>> transaction(@Body RequestBody body, @Header("Authorization") String authorization);

    /**
     * Takes a prebuilt body, like transaction.
     */
    @POST("edge/stocktaking")
    Call<GeneralResponse<Void>> stocktaking(@Body RequestBody body, @Header("Authorization") String authorization);

    /**
     * Takes a prebuilt body, like transaction.
     */
    @POST("edge/damage")
    Call<GeneralResponse<Void>> damage(@Body RequestBody body, @Header("Authorization") String authorization);

    /**
     * Sends the running version as three numbers plus the device and product numbers. data holds
     * the newest release, whose programId feeds getDownloadProgramUrl.
     */
    @GET("app/version/latest")
    Call<GeneralResponse<ProductVersion>> getLatestVersion(@Query("majorVersion") Integer majorVersion, @Query("minorVersion") Integer minorVersion, @Query("buildNumber") Integer buildNumber, @Query("deviceNo") String deviceNo, @Query("productNo") String productNo, @Header("Authorization") String authorization);

    /**
     * Records an app update as a pair of old and new AppUpdateVM values.
     */
    @POST("app/version/history")
    Call<GeneralResponse<Void>> createUpdateHistory(@Body AppUpdatedRecordVM record, @Header("Authorization") String authorization);

    /**
     * Sends the current model version and platform. data describes the newest model, including its
     * download URL.
     */
    @GET("model/version/latest")
    Call<GeneralResponse<LatestVersionDTO>> getLatestModelVersion(@Query("deviceNo") String deviceNo, @Query("version") String version, @Query("platform") String platform, @Header("Authorization") String authorization);

    /**
     * Reports a finished model update on one device, from oldVersion to newVersion.
     */
    @POST("model/version/history")
    Call<GeneralResponse<Void>> addModelUpgradeRecord(@Body ModelUpgradeRecordVO record, @Header("Authorization") String authorization);

    /**
     * data is the absolute URL the program is downloaded from.
     */
    @GET("app/program/url")
    Call<GeneralResponse<String>> getDownloadProgramUrl(@Query("programId") Long programId, @Header("Authorization") String authorization);
}
