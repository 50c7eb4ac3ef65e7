/*
 * Declares the client-side HTTP calls to the data collector service as a Retrofit interface, with
 * six POST endpoints that each return a Call wrapping a GeneralResponse. Request bodies are
 * FreshSyncBaseEntity or one of its subclasses, so every call carries the same device and store
 * identity fields. The caller's merchant value goes in the Authorization header on every call.
 * Responses are sync flags, a storage credential object, a string for an image or file upload, or
 * an empty body for task uploads.
 */
package com.mitator.fresh.data.collector.client.sdk.service;

import com.mitator.fresh.data.collector.client.response.GeneralResponse;
import com.mitator.fresh.data.collector.client.sdk.vo.AssumeRoleResponseVM;
import com.mitator.fresh.data.collector.client.sdk.vo.ExceptionTaskVO;
import com.mitator.fresh.data.collector.client.sdk.vo.FileUploadVM;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshDataSyncOptionVM;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshImageSyncVM;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshSyncBaseEntity;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshTaskSyncVM;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation, and nothing is sent until execute or enqueue is called on
 * the returned Call. Every path starts with a slash, so Retrofit resolves it from the host root of
 * the base URL rather than appending it to any base path.
 */
public interface DCService {
    /**
     * 存储 STS
     */
    @POST("/scale-dc/v4/sts")
    Call<GeneralResponse<AssumeRoleResponseVM>> getSyncSTS(@Body FreshSyncBaseEntity baseEntity, @Query("sessionName") String sessionName, @Header("Authorization") String merchantID);

    /**
     * 获取待上传图片的链接
     */
    @POST("/scale-dc/v4/images/obj")
    Call<GeneralResponse<String>> getSyncImagesObjname(@Body FreshImageSyncVM baseEntity, @Header("Authorization") String merchantID);

    /**
     * 获取待上传文件的链接
     */
    @POST("/scale-dc/v4/files/obj")
    Call<GeneralResponse<String>> getSyncFilesObjname(@Body FileUploadVM baseEntity, @Header("Authorization") String merchantID);


    /**
     * 同步本地识别任务
     */
    @POST("/scale-dc/v5/tasks")
    Call<GeneralResponse<Void>> syncTasks(@Body FreshTaskSyncVM taskSyncVM, @Header("Authorization") String merchantID);

    /**
     * 上传异常结算记录
     */
    @POST("/scale-dc/exceptional/v1/tasks")
    Call<GeneralResponse<Void>> syncExceptionalTasks(@Body ExceptionTaskVO taskSyncVM, @Header("Authorization") String merchantID);

    /**
     * 获取需要同步的数据类型
     */
    @POST("/scale-dc/v5/options")
    Call<GeneralResponse<FreshDataSyncOptionVM>> getSyncOptions(@Body FreshSyncBaseEntity baseEntity, @Header("Authorization") String merchantID);
}
