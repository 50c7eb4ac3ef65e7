/*
 * Runs a Retrofit call synchronously and unwraps the GeneralResponse envelope. It returns the data
 * or throws BusinessException with an ExceptionCode that tells the failure kind apart.
 */
package com.mitator.fresh.data.collector.client.util;

import com.mitator.fresh.data.collector.client.response.GeneralResponse;
import com.mitator.fresh.model.sync.client.exception.BusinessException;
import com.mitator.fresh.model.sync.client.exception.ExceptionCode;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class CallExecutor {
    /**
     * The data of a 2xx answer whose code is SUCCESS; anything else throws BusinessException.
     */
    public static <T> T execute(Call<GeneralResponse<T>> call) {
        Response<GeneralResponse<T>> response;
        try {
            // Blocks the calling thread until the server answers or I/O fails.
            response = call.execute();
        } catch (IOException e) {
            throw BusinessException.create(ExceptionCode.NETWORK_ERROR, e.getMessage());
        }
        if (!response.isSuccessful()) {
            // The message carries the HTTP reason and status, e.g. "Not Found(404)".
            throw BusinessException.create(ExceptionCode.THIRDPART_SYSTEM_ERROR, response.message() + "(" + response.code() + ")");
        }
        GeneralResponse<T> body = response.body();
        if (body == null) {
            throw BusinessException.create(ExceptionCode.SYSTEM_ERROR, "empty body");
        }
        // Equality is tested on SUCCESS's code, so a body with a null code also counts as a
        // failure.
        if (!ExceptionCode.SUCCESS.getCode().equals(body.getCode())) {
            // The server's own code is mapped back to an ExceptionCode, keeping the server's
            // message.
            throw BusinessException.create(ExceptionCode.fromCode(body.getCode()), body.getMessage());
        }
        return body.getData();
    }
}
