/*
 * Client for the model sync server that shares one Retrofit setup between an OAuth token service
 * and a feature service. getInstance(config) must run first to build the singleton, after which
 * getInstance() returns it. Each feature call first asks getToken for a bearer header. getToken
 * reuses the cached Token until it expires and otherwise fetches a new one with client credentials
 * and Basic auth. The feature calls then run through CallExecutor, and failures while getting a
 * token surface as BusinessException.
 */
package com.mitator.fresh.model.sync.client;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.mitator.dependence.config.KeepPublic;
import com.mitator.fresh.data.collector.client.util.CallExecutor;
import com.mitator.fresh.model.sync.client.config.ClientConfig;
import com.mitator.fresh.model.sync.client.exception.BusinessException;
import com.mitator.fresh.model.sync.client.exception.ExceptionCode;
import com.mitator.fresh.model.sync.client.model.FreshFeatureCreateReq;
import com.mitator.fresh.model.sync.client.model.FreshFeatureInfoReq;
import com.mitator.fresh.model.sync.client.model.FreshFeatureInfoResp;
import com.mitator.fresh.model.sync.client.model.FreshFeatureResp;
import com.mitator.fresh.model.sync.client.service.FreshFeatureService;
import com.mitator.fresh.model.sync.client.service.OauthService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Model sync client, should be singleton instance.
 *
 */
public class ModelSyncClient implements KeepPublic {
    /**
     * Set once under lock by getInstance(config) and read by both getInstance methods.
     */
    private static ModelSyncClient instance;
    private static final Object lock = new Object();
    /**
     * Prefix of the Authorization value that getToken returns, so callers can pass that value
     * unchanged.
     */
    public static final String BEARER = "Bearer ";

    static {
        Charset.forName("UTF-8");
    }

    private OauthService oauthService;
    private FreshFeatureService featureService;

    /**
     * Cached credential shared by all feature calls; it is null until the first getToken and is
     * replaced whenever it has expired.
     */
    private Token token = null;

    private final ClientConfig config;
    private OkHttpClient httpClient;
    public static final String BASIC = "Basic ";
    public static final String GRANT_TYPE = "client_credentials";

    /**
     * Builds one Retrofit instance from the config's server URL, with Gson conversion and the
     * tuned OkHttp client, and creates both service proxies from it so they share the same client
     * and base URL. Retrofit rejects a base URL whose path does not end in a slash.
     */
    private ModelSyncClient(ClientConfig config) {
        this.config = config;
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(config.getServerUrl() );
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(buildHttpClient(config));
        Retrofit retrofit = builder.build();
        oauthService = retrofit.create(OauthService.class);
        featureService= retrofit.create(FreshFeatureService.class);
    }

    /**
     * Uses the config's single timeout value for connect, write and read alike, and turns off
     * automatic retry after a connection failure so a failed request is not sent again. The built
     * client is also kept in httpClient.
     */
    private OkHttpClient buildHttpClient(ClientConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(config.getConnectTimeOutInSeconds(), TimeUnit.SECONDS)
                .writeTimeout(config.getConnectTimeOutInSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getConnectTimeOutInSeconds(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(false);
        httpClient = builder.build();
        return httpClient;
    }

    /**
     * Each feature method gets the bearer header before it creates the call, so an expired token
     * is refreshed first, and a token failure throws before anything is sent.
     */
    public Integer checkUseFeature(RequestBody body){
        return CallExecutor.execute(featureService.checkUseFeature(body,getToken()));
    }

    public Void createFeature(FreshFeatureCreateReq req){
        return CallExecutor.execute(featureService.createFeature(req,getToken()));
    }
    public List<FreshFeatureInfoResp> getAllFeatureInfo(FreshFeatureInfoReq req){
        return CallExecutor.execute(featureService.getAllFeatureInfo(toQueryMap(req),getToken()));
    }

    /**
     * Adds code to the shared query parameters; toQueryMap sets no key named code, so nothing is
     * overwritten.
     */
    public List<FreshFeatureResp> getFeaturesByCode(FreshFeatureInfoReq req,String code){
        Map<String, Object> queryMap = toQueryMap(req);
        queryMap.put("code",code);
        return CallExecutor.execute(featureService.getFeaturesByCode(queryMap,getToken()));
    }

    /**
     * Turns the request into query parameters. storeNo is added only when it is non-empty, while
     * the other values are put even when they are null.
     */
    private Map<String,Object> toQueryMap(FreshFeatureInfoReq req) {
        Map<String, Object> queryMap = new HashMap();
        queryMap.put("version",req.getVersion());
        if (!TextUtils.isEmpty(req.getStoreNo())){
            queryMap.put("storeNo",req.getStoreNo());
        }
        queryMap.put("productNo",req.getProductNo());
        queryMap.put("productVersion",req.getProductVersion());
        queryMap.put("deviceNo",req.getDeviceNo());
        queryMap.put("licenseNo",req.getLicenseNo());
        queryMap.put("storeName",req.getStoreName());
        return queryMap;
    }

    /**
     * Returns a Bearer header value and reuses the cached token while Token.isExpired is false.
     * Otherwise it posts the client_credentials grant with the configured appAuth as Basic
     * credentials. A missing appAuth or a non-200 reply throws INVALID_PASSWORD_ERROR, and an
     * IOException becomes SYSTEM_ERROR.
     */
    public String getToken(){
        if (token==null || token.isExpired()){
            Call<ResponseBody> call = null;
            String appAuth = this.config.getAppAuth();
            if (appAuth != null) {
                call = this.oauthService.token(GRANT_TYPE,"Basic " + appAuth);
            } else {
                throw BusinessException.create(ExceptionCode.INVALID_PASSWORD_ERROR, "appAuth not set");
            }
            try {
                Response<ResponseBody> response = call.execute();
                if (response.code() != 200) {
                    throw BusinessException.create(ExceptionCode.INVALID_PASSWORD_ERROR, response.message());
                } else {
                    JSONObject jsonObject = JSONObject.parseObject(response.body().string());
                    // An id_token reply gets a fixed two-hour lifetime: 2*60*60*1000 = 7,200,000
                    // ms, which Token shortens by 60,000 ms to 7,140,000 ms, about 119 minutes.
                    if (jsonObject.containsKey("id_token")) {
                        token = new Token(jsonObject.getString("id_token"), 2*60*60*1000L);
                    } else {
                        String accessToken = jsonObject.getString("access_token");
                        Long expiresIn = jsonObject.getLongValue("expires_in");
                        // Token treats expires_in as milliseconds; a missing one reads as 0, so the
                        // token is fetched again on the next call.
                        token = new Token(accessToken, expiresIn);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw BusinessException.create(ExceptionCode.SYSTEM_ERROR, e.getMessage());
            }
        }
        return BEARER+token.getAccessToken();
    }

    /**
     * Only the first call builds the client; later calls return the existing instance and ignore
     * their config.
     */
    public static ModelSyncClient getInstance(ClientConfig config) {
        synchronized (lock) {
            if(instance==null){
                instance = new ModelSyncClient(config);
            }
        }
        return instance;
    }

    /**
     * Throws unless getInstance(config) has already created the instance.
     */
    public static ModelSyncClient getInstance() {
        if (instance == null) {
            throw(new RuntimeException("DishClient.getInstance(DishClientConfig) should be called first."));
        }
        return instance;
    }

    @Data
    public static class Token implements java.io.Serializable{
        private String accessToken;
        private String tokenType = "Bearer";
        private Long expiresIn;
        /**
         * The constructor overwrites this initial value with the real expiry it computes.
         */
        private Long expiredTime = System.currentTimeMillis();

        public Token(String accessToken, Long expiresIn) {
            this.accessToken=accessToken;
            this.expiresIn=expiresIn;
            // expire one minute early to leave a safety margin
            this.expiredTime=System.currentTimeMillis() + (this.expiresIn - 60000L);
        }

        /**
         * True once the current time passes expiredTime; for example, an expiresIn of 3,600,000
         * gives an expiredTime of now + 3,540,000, so the token is reused for 59 minutes.
         */
        public Boolean isExpired() {
            return this.expiredTime < System.currentTimeMillis();
        }
    }
}
