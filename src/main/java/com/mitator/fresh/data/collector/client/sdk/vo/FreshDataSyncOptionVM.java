/*
 * Response payload for the sync-options call, with four boxed flags naming the data kinds to sync.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;

import lombok.ToString;

@ToString
public class FreshDataSyncOptionVM implements Serializable {
    /**
     * Boxed Boolean stays null when the response omits the flag; unboxing a null in a condition
     * throws NullPointerException, so Boolean.TRUE.equals(...) treats it as false.
     */
    private Boolean syncProduct;
    private Boolean syncTask;
    private Boolean syncImage;
    private Boolean syncSample;

    public Boolean getSyncImage() {
        return syncImage;
    }

    public Boolean getSyncProduct() {
        return syncProduct;
    }

    public Boolean getSyncSample() {
        return syncSample;
    }

    public Boolean getSyncTask() {
        return syncTask;
    }

    public void setSyncImage(Boolean syncImage) {
        this.syncImage = syncImage;
    }

    public void setSyncProduct(Boolean syncProduct) {
        this.syncProduct = syncProduct;
    }

    public void setSyncSample(Boolean syncSample) {
        this.syncSample = syncSample;
    }

    public void setSyncTask(Boolean syncTask) {
        this.syncTask = syncTask;
    }
}
