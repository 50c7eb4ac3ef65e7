package com.mitator.fresh.data.collector.client.response;

/**
 * The collector's and feature library's answer, of the same shape as the SaaS server's.
 */
public class GeneralResponse<T> extends com.mitator.saas.fresh.response.GeneralResponse<T> {
}
