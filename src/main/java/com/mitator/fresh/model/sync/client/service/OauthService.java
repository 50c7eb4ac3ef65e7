package com.mitator.fresh.model.sync.client.service;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OauthService {
    /**
     * authorization is "Basic &lt;appAuth&gt;"; the answer holds id_token, or access_token and
     * expires_in (ms).
     */
    @POST("oauth/token")
    Call<ResponseBody> token(@Query("grant_type") String grantType, @Header("Authorization") String authorization);
}
