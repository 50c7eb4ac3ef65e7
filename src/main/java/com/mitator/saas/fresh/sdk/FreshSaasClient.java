/*
 * Wraps a Retrofit service for a fresh-goods SaaS backend as one process-wide client that
 * activates devices, checks licenses, reports sales, stocktaking and loss data, and fetches
 * versions, configs and download files. The first getInstance(config) call builds the Retrofit
 * service and the shared OkHttpClient, and later calls reuse that instance. Every authenticated
 * public method first refreshes the cached client-credentials token through getToken when it is
 * missing or expired, then sends the call with a bearer header. Most calls go through executeCall,
 * which turns HTTP failures, server error codes and network exceptions into BusinessException.
 * File downloads stream to disk and report progress through one optional listener.
 */
package com.mitator.saas.fresh.sdk;

import saas.sdk.internal.common.util.SdkLog;
import saas.sdk.internal.common.util.SslHelper;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.google.gson.Gson;
import com.mitator.dependence.config.KeepPublic;
import com.mitator.saas.fresh.config.FreshSaasClientConfig;
import com.mitator.saas.fresh.domain.ProductVersion;
import com.mitator.saas.fresh.domain.commodity.CommodityReq;
import com.mitator.saas.fresh.domain.commodity.CommodityResp;
import com.mitator.saas.fresh.domain.edge.DamageBean;
import com.mitator.saas.fresh.domain.edge.StocktakingBean;
import com.mitator.saas.fresh.domain.edge.TransactionBean;
import com.mitator.saas.fresh.domain.modelupdate.LatestVersionDTO;
import com.mitator.saas.fresh.domain.modelupdate.ModelVersionVO;
import com.mitator.saas.fresh.domain.modelupdate.ModelUpgradeRecordVO;
import com.mitator.saas.fresh.exception.BusinessException;
import com.mitator.saas.fresh.exception.ExceptionCode;
import com.mitator.saas.fresh.response.GeneralResponse;
import com.mitator.saas.fresh.response.LicenseNoBean;
import com.mitator.saas.fresh.response.ProductLossConfig;
import com.mitator.saas.fresh.vm.AndroidDeviceVM;
import com.mitator.saas.fresh.vm.AppUpdateVM;
import com.mitator.saas.fresh.vm.AppUpdatedRecordVM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FreshSaasClient implements KeepPublic {
    /**
     * Public and mutable, so any caller can switch on the extra Log.i output in executeCall and
     * getProductConfig, including the full request and response headers.
     */
    public static boolean SaasDebug=false;
    public static final String BEARER = "Bearer ";
    public static final String BASIC = "Basic ";
    public static final String GRANT_TYPE = "client_credentials";

    /**
     * deactivate returns CODE_SUCCESS on success and throws on every failure path, so CODE_FAILED
     * is never returned by the code here.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILED = 1;
    /**
     * Set once under lock by getInstance(FreshSaasClientConfig) and never cleared afterwards.
     */
    private static FreshSaasClient instance;

    private static final Object lock = new Object();

    static {
        Charset.forName("UTF-8");
    }

    private final FreshSaasClientConfig config;
    /**
     * Shared by every authenticated method; it is replaced when null or past its expiry, and is
     * otherwise reused across calls.
     */
    private Token token = null;

    /**
     * Callbacks fired by writeResponseBodyToDisk; when a listener is set, a write failure goes to
     * onDownloadException instead of being thrown to the caller.
     */
    public interface FreshDownloadListener{
        void onDownloadStart();
        void onDownloadProgress(long downloadSize,long contentLength);
        void onDownloadSuccess();
        void onDownloadException(Exception e);
    }

    /**
     * One listener serves both downloadProgram and downloadServerFile, so whichever download is
     * running reports to the listener that is current at that moment.
     */
    private FreshDownloadListener downloadListener;
    public void setFreshDownloadListener(FreshDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public FreshDownloadListener getFreshDownloadListener() {
        return downloadListener;
    }

    private FreshSaasService saasService;
    /**
     * Kept so the download methods can issue plain OkHttp requests with the same timeouts and SSL
     * settings as the Retrofit service.
     */
    private OkHttpClient okHttpClient;

    /**
     * Held in a field so stopCheck can cancel an in-flight check from another thread.
     */
    private Call<GeneralResponse<Long>> checkCall;//check请求
    private Call<GeneralResponse<Void>> deactivateCall;//注销请求

    public void createUpdateModelHistory(ModelUpgradeRecordVO deviceModelUpgradeRecordVM) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        // The server's data is discarded; only the success checks inside executeCall matter, and a
        // failure surfaces as a BusinessException.
        final Call<GeneralResponse<Void>> createUpdateModelHistory = saasService.addModelUpgradeRecord(deviceModelUpgradeRecordVM, BEARER + token.getAccess_token());
        executeCall(createUpdateModelHistory);
    }

    public LatestVersionDTO getLatestModelVersion(ModelVersionVO modelVersionVO) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas get latest model enter:"+modelVersionVO);
        // The value object is split into path or query fields for the service call, and the log
        // line prints the whole object through its toString.
        return executeCall(saasService.getLatestModelVersion(modelVersionVO.getDeviceNo(),modelVersionVO.getVersion(),modelVersionVO.getPlatform(), BEARER + token.getAccess_token()));
    }

    /**
     * 创建更新历史记录
     */
    public void createUpdateHistory(AppUpdatedRecordVM appUpdatedRecordVM, String deviceNo) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        // Writes deviceNo into the caller's own record object before sending, so the caller sees
        // this change afterwards; a null getOldVersion() throws NullPointerException here, outside
        // any catch.
        appUpdatedRecordVM.getOldVersion().setDeviceNo(deviceNo);
        Call<GeneralResponse<Void>> updateCall = saasService.createUpdateHistory(appUpdatedRecordVM, BEARER + token.getAccess_token());
        executeCall(updateCall);
    }

    /**
     * 获取最新版本
     */
    public ProductVersion getLatestVersion(AppUpdateVM appUpdateVM) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas get last v");
        Call<GeneralResponse<ProductVersion>> versionCall = saasService.getLatestVersion(appUpdateVM.getMajorVersion(), appUpdateVM.getMinorVersion(), appUpdateVM.getBuildNumber(), appUpdateVM.getDeviceNo(), appUpdateVM.getProductNo(), BEARER + token.getAccess_token());
        return executeCall(versionCall);
    }

    /**
     * Base URL, Gson conversion and the custom OkHttp client are all fixed at construction, so
     * changing the server needs a new instance, which getInstance never creates once one exists.
     */
    public FreshSaasClient(FreshSaasClientConfig config) {
        this.config = config;
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(config.getServerUrl());
        builder.addConverterFactory(GsonConverterFactory.create());
        OkHttpClient client = createOkHttpClient(config);
        builder.client(client);
        Retrofit retrofit = builder.build();
        saasService = retrofit.create(FreshSaasService.class);
    }

    private OkHttpClient createOkHttpClient(FreshSaasClientConfig config) {
        okhttp3.OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // One configured value in seconds is used for connect, write and read timeouts alike; for
        // example, 30 gives each phase 30 seconds.
        builder.connectTimeout(config.getConnectTimeOutInSeconds(), TimeUnit.SECONDS)
                .writeTimeout(config.getConnectTimeOutInSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getConnectTimeOutInSeconds(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        final SslHelper.SslSettings sslSettings = SslHelper.create();
        // The socket factory and trust manager both come from the same SslHelper.create() result.
        builder.sslSocketFactory(sslSettings.socketFactory, sslSettings.trustManager);
        okHttpClient = builder.build();
        return okHttpClient;
    }

    /**
     * The first non-null config wins; later configs are ignored and the existing instance is
     * returned. If no instance exists yet and the config is null, this returns null.
     */
    public static FreshSaasClient getInstance(FreshSaasClientConfig freshSaasClientConfig) {
        synchronized (lock) {
            if (instance == null && freshSaasClientConfig != null) {
                instance = new FreshSaasClient(freshSaasClientConfig);
            }
        }
        return instance;
    }

    /**
     * Reads instance without taking the lock, and throws if neither overload has created it yet.
     */
    public static FreshSaasClient getInstance() {
        if (instance == null) {
            throw new RuntimeException("FreshSaasClient.getInstance(FreshSaasClientConfig) " +
                    "should be called first.");
        }
        return instance;
    }

    /**
     * 获取Token
     */
    public Token getToken(String appAuth) {
        // Adds the Basic prefix only when missing: "abc" becomes "Basic abc", while "Basic abc" is
        // sent unchanged. A null appAuth throws NullPointerException before the try block.
        String authorization = appAuth.startsWith(BASIC) ? appAuth : BASIC + appAuth;
        Call<ResponseBody> tokenCall = saasService.token(GRANT_TYPE, authorization);
        // The token endpoint returns a raw body, so a Gson converter for Token is built by hand
        // and applied after the status check.
        Converter<ResponseBody, Token> converter = (Converter<ResponseBody, Token>) GsonConverterFactory.create().responseBodyConverter(Token.class, null, null);
        Response<ResponseBody> execute=null;
        try {
             execute= tokenCall.execute();
             // Only status 200 exactly counts as success here, unlike executeCall's 200..299
             // range, so a 201 also fails with SYSTEM_ERROR.
             if(execute.code()!=200){
                 String message = execute.message()+"("+execute.code()+")";
                 SdkLog.log("fresh saas getToken fail, msg:"+message);
                 throw BusinessException.create(ExceptionCode.SYSTEM_ERROR,message);
             }
            Token body = converter.convert(execute.body());
            // Must run before the token is returned, because every caller relies on isExpired to
            // decide when to fetch a new one.
            body.initExpiredTime();
            SdkLog.log("fresh saas token success");
            return body;
        }catch (BusinessException be){
            SdkLog.log("fresh saas getToken fail busi exception:" +be);
            throw be;
        }catch (UnknownHostException uhe){
            SdkLog.log("fresh saas getToken unknown host:" +uhe.getMessage());
            throw BusinessException.create(ExceptionCode.NETWORK_ERROR);
        }catch (NetworkOnMainThreadException nme){
            SdkLog.log("fresh saas getToken network on main exception:" +nme.getMessage());
            throw BusinessException.create(ExceptionCode.NETWORK_ON_MAIN_ERROR);
        }catch (Exception e) {
            // When a response arrived but conversion failed, the exception message carries the raw
            // response description instead of the exception's own message.
            if(execute!=null) {
                SdkLog.log("getToken exception execute:" + Log.getStackTraceString(e)+", execute:"+execute.raw());
                throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,execute.raw().toString());
            }else {
                SdkLog.log("getToken exception else:" + Log.getStackTraceString(e));
                throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,e.getMessage());
            }
        }
    }

    /**
     * Exact, case-sensitive matches only: null, "", "null", "[null]", "{null}", "[]" and "{}"
     * return true, while "NULL" or " null" return false.
     */
    public static boolean isStringNull(final String string){
        return string == null || "".equals(string) ||
                "null".equals(string) ||
                "[null]".equals(string) ||
                "{null}".equals(string) ||
                "[]".equals(string) ||
                "{}".equals(string);
    }

    /**
     * Runs the call synchronously, so it throws NETWORK_ON_MAIN_ERROR when called on the Android
     * main thread. It checks the HTTP status first, then the envelope's code against SUCCESS, and
     * returns only the data field.
     */
    private <T> T executeCall(Call<GeneralResponse<T>> call) {
        try {
            if(SaasDebug) {
                Log.i("saas_sdk", "FreshSaasClient executeCall call:" + call);
            }
            // Uses the status of the raw OkHttp response, which holds the same code as the
            // Retrofit wrapper.
            final Response<GeneralResponse<T>> execute = call.execute();
            int code = execute.raw().code();
            if(SaasDebug) {
                // The debug logging has its own catch so a failure while printing can never abort
                // the real call.
                try {
                    Log.i("saas_sdk", "FreshSaasClient executeCall rawCode:" + code);
                    Log.i("saas_sdk", "FreshSaasClient executeCall request string:" + call.request().toString());
                    Log.i("saas_sdk", "FreshSaasClient executeCall raw toString:" + execute.raw().toString());
                    Log.i("saas_sdk", "FreshSaasClient executeCall execute headers:" + execute.headers().toString());
                    Log.i("saas_sdk", "FreshSaasClient executeCall body :" + execute.body());
                }catch (Exception e){
                    Log.e("saas_sdk","FreshSaasClient executeCall exception:",e);
                }
            }
            // Any status outside 200..299 fails; for example, a 404 gives THIRDPART_SYSTEM_ERROR
            // with a message such as "Not Found(404)".
            if(code<200||code>299){
              SdkLog.log("fresh saas exec fail2:"+execute.raw());
              throw BusinessException.create(ExceptionCode.THIRDPART_SYSTEM_ERROR,execute.raw().message()+"("+code+")");
            }
            // Assumes a non-null body with a non-null code; a 2xx response with an empty body
            // throws NullPointerException, which the last catch maps to SYSTEM_ERROR_CLIENT.
            if (!execute.body().getCode().equals(ExceptionCode.SUCCESS.getCode())) {
                SdkLog.log("fresh saas exec fail1:"+execute.body());
                // The server's code string is mapped back through ExceptionCode.fromCode, so
                // callers can branch on the specific business error.
                throw BusinessException.create(ExceptionCode.fromCode(execute.body().getCode()), execute.body().getMessage());
            }
            SdkLog.log("fresh saas exec success");
            return execute.body().getData();
        }catch (BusinessException be){
            SdkLog.log("fresh saas exec fail busi exception:" +be);
            throw be;
        }catch (UnknownHostException uhe){
            SdkLog.log("fresh saas exec unknown host:" +uhe.getMessage());
            throw BusinessException.create(ExceptionCode.NETWORK_ERROR);
        }catch (NetworkOnMainThreadException nme){
            SdkLog.log("fresh saas getToken network on main exception:" +nme.getMessage());
            throw BusinessException.create(ExceptionCode.NETWORK_ON_MAIN_ERROR);
        } catch (Exception e) {
            SdkLog.log("executeCall exception:" + Log.getStackTraceString(e));
            throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,e.getMessage());
        }
    }

    /**
     * 获取商品配置
     */
    public ProductLossConfig getProductConfig(String storeNo, String productNo) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        try {
            // Fetched as a raw ResponseBody and parsed by hand with JSONObject, not through the
            // typed GeneralResponse envelope.
            Call<ResponseBody> call = saasService.getProductConfig(storeNo, productNo, BEARER + token.getAccess_token());
            Response<ResponseBody> execute = call.execute();
            int code = execute.code();
            if(code<200||code>299){
                SdkLog.log("fresh saas get config fail2:"+execute.raw());
                throw BusinessException.create(ExceptionCode.THIRDPART_SYSTEM_ERROR,execute.raw().message()+"("+code+")");
            }
            // string() consumes the body, so the text is read once and reused for logging and
            // parsing; the debug line printing execute.body() shows only the object, not its
            // content.
            String string = execute.body().string();
            if(SaasDebug) {
                try {
                    Log.i("saas_sdk", "FreshSaasClient getProductConfig rawCode:" + code);
                    Log.i("saas_sdk", "FreshSaasClient getProductConfig request string:" + call.request().toString());
                    Log.i("saas_sdk", "FreshSaasClient getProductConfig raw toString:" + execute.raw().toString());
                    Log.i("saas_sdk", "FreshSaasClient getProductConfig execute headers:" + execute.headers().toString());
                    Log.i("saas_sdk", "FreshSaasClient getProductConfig body :" + execute.body());
                    Log.i("saas_sdk", "FreshSaasClient getProductConfig body string:" + string);
                }catch (Exception e){
                    Log.e("saas_sdk","FreshSaasClient getProductConfig exception:",e);
                }
            }
            // Logs the full body text on every call, whether or not SaasDebug is set.
            Log.i("saas_sdk","FreshSaasClient getProductConfig body string:"+string);
            final JSONObject jsonObject = new JSONObject(string);
            // A body without a "code" or "data" key throws JSONException, which ends in
            // SYSTEM_ERROR_CLIENT with the Chinese prefix message.
            if (!(jsonObject.getString("code").equals(ExceptionCode.SUCCESS.getCode()))) {
                SdkLog.log("fresh saas get config fail1:"+string);
                throw BusinessException.create(ExceptionCode.fromCode(jsonObject.getString("code")), jsonObject.optString("message"));
            }
            // The data value is taken as text and then parsed by Gson into ProductLossConfig.
            String data = jsonObject.getString("data");
            return new Gson().fromJson(data, ProductLossConfig.class);
        } catch (BusinessException be){
            SdkLog.log("fresh saas get pro config fail busi exception:" +be);
            throw be;
        }catch (UnknownHostException uhe){
            SdkLog.log("fresh saas get pro config unknown host:" +uhe.getMessage());
            throw BusinessException.create(ExceptionCode.NETWORK_ERROR);
        }catch (NetworkOnMainThreadException nme){
            SdkLog.log("fresh saas get pro config network on main exception:" +nme.getMessage());
            throw BusinessException.create(ExceptionCode.NETWORK_ON_MAIN_ERROR);
        }catch (Exception e) {
            SdkLog.log("fresh saas get pro config exception:" +Log.getStackTraceString(e));

            throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,"获取配置数据出错:"+e.getMessage());
        }
    }

    public void downloadProgram(Long programId,String savePath){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas down program");
        // First asks the backend for a download URL through executeCall, so any failure there
        // throws before anything is written to disk.
        Call<GeneralResponse<String>> call = saasService.getDownloadProgramUrl(programId, BEARER + token.getAccess_token());
        String downloadUrl = executeCall(call);
        // The file request goes to the returned URL through plain OkHttp with no bearer header,
        // and asks the server to close the connection afterwards.
        Request request = new Request.Builder()
                .url(downloadUrl)
                .addHeader("Connection","close")
                .build();
        try {
            okhttp3.Response downServerResponse = okHttpClient.newCall(request).execute();
            // isSuccessful covers status 200..299; anything else is reported as
            // SYSTEM_ERROR_CLIENT with message and code, after being rewrapped by the catch below.
            if (!downServerResponse.isSuccessful()) {
                throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT, downServerResponse.message() + "(" + downServerResponse.code() + ")");
            }
            ResponseBody body = downServerResponse.body();
            // When a download listener is set, write errors are passed to it and swallowed, so
            // this method then returns normally even though the file is incomplete.
            writeResponseBodyToDisk(body,savePath);
        }catch (Exception e){
            SdkLog.log("downloadProgram exception:" + Log.getStackTraceString(e));
            throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,e.getMessage());
        }
    }

    /**
     * Same flow as downloadProgram for an arbitrary URL, without fetching a token or asking the
     * backend for the address.
     */
    public void downloadServerFile(String  urlPath,String savePath){
        Request request = new Request.Builder()
                .url(urlPath)
                .addHeader("Connection","close")
                .build();
        try {
            okhttp3.Response downServerResponse = okHttpClient.newCall(request).execute();
            if (!downServerResponse.isSuccessful()) {
                throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT, downServerResponse.message() + "(" + downServerResponse.code() + ")");
            }
            ResponseBody body = downServerResponse.body();
            writeResponseBodyToDisk(body,savePath);
        }catch (Exception e){
            SdkLog.log("downloadServerFile exception:" + Log.getStackTraceString(e));
            throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,e.getMessage());
        }
    }

    /**
     * Copies the body to path in 4096-byte chunks, overwriting any existing file, and fires start,
     * progress and success on the listener in that order.
     */
    private void writeResponseBodyToDisk(ResponseBody body,String path) throws Exception {
        if(downloadListener!=null){
            downloadListener.onDownloadStart();
        }
        File file = new File(path);
        InputStream is = null;
        byte[] buf = new byte[4096];
        int len = 0;
        FileOutputStream fos = null;
        long total;
        long current = 0;
        try {
            // contentLength is -1 when the size is unknown, and that -1 is passed as-is to every
            // progress callback.
            total = body.contentLength();
            is = body.byteStream();
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                current += len;
                if(downloadListener!=null){
                    // current is cumulative; for a 10000-byte body where each read fills the
                    // buffer, progress reports 4096, 8192 and then 10000.
                    downloadListener.onDownloadProgress(current,total);
                }
            }
            fos.flush();
            if(downloadListener!=null){
                downloadListener.onDownloadSuccess();
            }
        } catch (Exception e) {
            SdkLog.log("fresh saas writeResponseBodyToDisk exception:" + e.getMessage());
            if(downloadListener!=null){
                downloadListener.onDownloadException(e);
            }else{
                // Without a listener the failure is rethrown to the download method, which wraps
                // it as SYSTEM_ERROR_CLIENT.
                throw e;
            }
        } finally {
            // The input stream is closed before the file stream; an exception from the first close
            // would skip the second.
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    public void uploadProductsConfig(List<Map<String,String>> config,String storeNo) {
        if (token == null || token.isExpired()) {
            // The parameter named config hides the field, so the client configuration is reached
            // through this.config.
            token = getToken(this.config.getAppAuth());
        }
        Map requestMap = new HashMap();
        requestMap.put("optionType", "prevent_loss");
        requestMap.put("sourceType", "merchant");
        requestMap.put("storeNo", storeNo);
        final Map options = new HashMap();
        // The list is serialized twice: first here, then again inside requestMap, so [{"a":"b"}]
        // arrives as the string value "[{\"a\":\"b\"}]" under options.monitor_products.
        final String configGson = new Gson().toJson(config);
        // the product list is sent as a JSON string inside options
        options.put("monitor_products", configGson);
        requestMap.put("options", options);
        // The fixed values optionType "prevent_loss" and sourceType "merchant" are sent with every
        // upload.
        String uploadJson = new Gson().toJson(requestMap);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), uploadJson);
        Call<GeneralResponse<Void>> productConfig = saasService.uploadProductsConfig(BEARER + token.getAccess_token(), requestBody);
        executeCall(productConfig);
    }

    /**
     * 上新上架设备商品(List<CommodityReq>)
     */
    public void uploadProduct(List<CommodityReq> dtoList) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        // Logs the list size, or null for a null list; the null list itself is still passed on to
        // the service.
        SdkLog.log("fresh saas upload product, size:"+(dtoList==null ? null : dtoList.size()));
        executeCall(saasService.uploadProduct(dtoList, BEARER + token.getAccess_token()));
    }

    public void setProductSelling(String deviceNo, String productNo, Long startSaleTime, boolean sellingState){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        // The boxed Long is unboxed here, so a null startSaleTime throws NullPointerException that
        // no catch in this method handles.
        String time = timeStampToUtc(startSaleTime);
        SdkLog.log("fresh saas set product selling:"+productNo+", sel:"+sellingState);
        // The boolean is sent as an integer flag: true becomes 1 and false becomes 0.
        executeCall(saasService.setProductSelling(deviceNo,productNo,time,sellingState?1:0, BEARER + token.getAccess_token()));
    }

    /**
     * Formats epoch milliseconds as an ISO-style UTC string; for example, 0 gives
     * "1970-01-01T00:00:00.000Z". A new formatter is built on each call, so none is shared between
     * threads.
     */
    public static String timeStampToUtc(long timestamp){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(timestamp);
        return simpleDateFormat.format(date);
    }

    public String activate(AndroidDeviceVM androidDeviceVM) {
        return activate(androidDeviceVM,false);
    }

    public String activate(AndroidDeviceVM androidDeviceVM, boolean isTrial){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas acvate:"+isTrial);
        // isTrial picks the endpoint: true sends to the trial endpoint, false to the activation
        // endpoint, and both return the server's string data.
        if(isTrial){//试用
            return executeCall(saasService.trial(androidDeviceVM, BEARER + token.getAccess_token()));
        }else {//激活
            return executeCall(saasService.activate(androidDeviceVM, BEARER + token.getAccess_token()));
        }
    }

    public int deactivate(AndroidDeviceVM androidDeviceVM) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas de act");
        // Stored in a field before executing so stopDeActive can cancel it while this thread is
        // blocked in execute.
        deactivateCall = saasService.deactivate(androidDeviceVM, BEARER + token.getAccess_token());
        try {
            // A call cancelled by stopDeActive throws an IOException here, which the generic catch
            // reports as SYSTEM_ERROR_CLIENT.
            final Response<GeneralResponse<Void>> execute = deactivateCall.execute();
            int code=execute.raw().code();
            if(code<200||code>299){
                SdkLog.log("fresh saas de fail2:"+execute.raw());
                throw BusinessException.create(ExceptionCode.THIRDPART_SYSTEM_ERROR,execute.raw().message()+"("+code+")");
            }
            if (!execute.body().getCode().equals(ExceptionCode.SUCCESS.getCode())) {
                SdkLog.log("fresh saas de fail1:"+execute.body());
                throw BusinessException.create(ExceptionCode.fromCode(execute.body().getCode()), execute.body().getMessage());
            }
            SdkLog.log("fresh saas de success");
            return CODE_SUCCESS;
        }  catch (BusinessException be){
            SdkLog.log("fresh saas de fail3:"+be.getMessage());
            throw be;
        }  catch (Exception e) {
            SdkLog.log("deactivate exception:" + Log.getStackTraceString(e));
            throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,e.getMessage());
        }
    }

    /**
     * check license是否权限认证，是否删除或有效
     */
    public ExceptionCode checkLicenseError(AndroidDeviceVM androidDeviceVM) {
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        // Assigned before execute so stopCheck can cancel it; a cancelled call ends in
        // SYSTEM_ERROR_CLIENT through the generic catch.
        checkCall = saasService.check(androidDeviceVM, BEARER + token.getAccess_token());
        try {
            final Response<GeneralResponse<Long>> execute = checkCall.execute();
            final int code = execute.raw().code();
            if(code<200||code>299){
                SdkLog.log("fresh saas ck code:"+code+", msg:"+execute.raw().message());
                throw BusinessException.create(ExceptionCode.THIRDPART_SYSTEM_ERROR,execute.raw().message()+"("+code+")");
            }
            // Only two body codes change the result; any other code, including other error codes,
            // is returned as SUCCESS without throwing.
            ExceptionCode exceptionCode = ExceptionCode.SUCCESS;
            // The constant is compared first, so a null body code falls through to SUCCESS; a null
            // body throws NullPointerException and becomes SYSTEM_ERROR_CLIENT.
            if (ExceptionCode.LICENSE_DEACTIVATION.getCode().equals(execute.body().getCode())) {
                exceptionCode = ExceptionCode.LICENSE_DEACTIVATION;
            } else if (ExceptionCode.LICENSE_ITEM_APP_KEY_ERROR.getCode().equals(execute.body().getCode())) {
                exceptionCode = ExceptionCode.LICENSE_ITEM_APP_KEY_ERROR;
            }
            SdkLog.log("fresh saas ck result:"+exceptionCode+", msg:"+execute.body());
            return exceptionCode;
        }catch (BusinessException be){
            throw be;
        } catch (Exception e) {
            SdkLog.log("ck exception msg:" + Log.getStackTraceString(e) );
            throw BusinessException.create(ExceptionCode.SYSTEM_ERROR_CLIENT,e.getMessage());
        }
    }

    /**
     * 停止check
     */
    public void stopCheck() {
        // Does nothing before the first check call; cancelling an already finished call has no
        // effect on its result.
        if (checkCall != null) {
            checkCall.cancel();
        }
    }

    /**
     * 停止注销
     */
    public void stopDeActive() {
        if (deactivateCall != null) {
            deactivateCall.cancel();
        }
    }

    /**
     * The license number goes to the service unchecked, and the returned string is whatever data
     * the backend sends.
     */
    public String  getMQTTPassword(String licenseNo){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas get mq pwd");
        return  executeCall( saasService.getMQTTPassword(licenseNo,BEARER + token.getAccess_token()));
    }

    public String  getMqttTokenByLicenseNo(String licenseNo){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas get mq token");
        return  executeCall( saasService.getMqttToken(licenseNo,BEARER + token.getAccess_token()));
    }

    /**
     * Looks up the license by device number and returns the envelope's data converted to
     * LicenseNoBean.
     */
    public LicenseNoBean getLicenseNo(String deviceNo){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        return  executeCall( saasService.getLicenseNo(deviceNo,BEARER + token.getAccess_token()));
    }

    /**
     * The bean is serialized to JSON by Gson and sent as a raw body; on success the returned Void
     * is always null, so only the absence of an exception signals success.
     */
    public Void transaction(TransactionBean bean){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(bean));
        return executeCall( saasService.transaction(requestBody, BEARER + token.getAccess_token()));
    }

    /**
     * Same raw-JSON flow as transaction, sent to the stocktaking endpoint.
     */
    public Void stocktaking(StocktakingBean bean){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(bean));
        return executeCall( saasService.stocktaking(requestBody, BEARER + token.getAccess_token()));
    }

    /**
     * Same raw-JSON flow as transaction, sent to the damage endpoint.
     */
    public Void damage(DamageBean bean){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(bean));
        return executeCall( saasService.damage(requestBody, BEARER + token.getAccess_token()));
    }

    public List<CommodityResp> fetchProduct(String deviceNo, long id){
        if (token == null || token.isExpired()) {
            token = getToken(config.getAppAuth());
        }
        SdkLog.log("fresh saas fetch product");
        // id is sent as a plain long alongside the device number, and the result is the envelope's
        // list data, which may be null if the server sends none.
        return  executeCall( saasService.fetchProduct(deviceNo,id,BEARER + token.getAccess_token()));
    }

    /**
     * Holds the client-credentials response read by Gson in getToken; every authenticated request
     * sends BEARER plus access_token, whatever token_type holds.
     */
    public static class Token implements Serializable {
        private String access_token;
        private long expires_in;
        private String token_type = "Bearer";
        /**
         * Stays at the construction time until initExpiredTime runs, which getToken does before
         * handing the token out.
         */
        private long expiredTime = System.currentTimeMillis();

        public Token(String access_token, long expires_in) {
            this.access_token = access_token;
            this.expires_in = expires_in;
        }

        public String getAccess_token() {
            return access_token;
        }

        public long getExpires_in() {
            return expires_in;
        }

        public String getToken_type() {
            return token_type;
        }

        // treat the token as expired one minute before the server's expiry
        public void initExpiredTime() {
            // All terms are in milliseconds; for example, expires_in 3600000 gives an expiry
            // 3540000 ms after this call.
            this.expiredTime = System.currentTimeMillis() + (expires_in - 60000);
        }

        public Boolean isExpired() {
            // Returns true once the current time has passed expiredTime, which makes the next
            // authenticated call fetch a new token.
            return expiredTime < System.currentTimeMillis();
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public void setExpires_in(long expires_in) {
            this.expires_in = expires_in;
        }

        public void setToken_type(String token_type) {
            this.token_type = token_type;
        }

        @Override
        public String toString() {
            // Prints only a prefix and the access token, with no closing quote and no expiry
            // fields.
            return "access='" + access_token;
        }
    }

}
