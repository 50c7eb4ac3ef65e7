package com.mitator.fresh.model.sync.client.service;

import com.mitator.fresh.data.collector.client.response.GeneralResponse;
import com.mitator.fresh.model.sync.client.model.FreshFeatureCreateReq;
import com.mitator.fresh.model.sync.client.model.FreshFeatureInfoResp;
import com.mitator.fresh.model.sync.client.model.FreshFeatureResp;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * The feature library of a store, relative to ClientConfig's server URL.
 */
public interface FreshFeatureService {
    /**
     * data tells whether the device may use the shared features.
     */
    @POST("feature/check")
    Call<GeneralResponse<Integer>> checkUseFeature(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("feature")
    Call<GeneralResponse<Void>> createFeature(@Body FreshFeatureCreateReq req, @Header("Authorization") String authorization);

    /**
     * The count of features per product code.
     */
    @GET("feature/info")
    Call<GeneralResponse<List<FreshFeatureInfoResp>>> getAllFeatureInfo(@QueryMap Map<String, Object> query, @Header("Authorization") String authorization);

    @GET("feature/code")
    Call<GeneralResponse<List<FreshFeatureResp>>> getFeaturesByCode(@QueryMap Map<String, Object> query, @Header("Authorization") String authorization);
}
