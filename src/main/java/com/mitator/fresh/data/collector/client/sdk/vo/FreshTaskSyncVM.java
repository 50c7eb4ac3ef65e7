/*
 * Request body for the task-sync call that batches many FreshTaskVM records under one set of base
 * identity fields.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;
import java.util.List;

import lombok.ToString;

@ToString
public class FreshTaskSyncVM extends FreshSyncBaseEntity implements Serializable {
    /**
     * Stored by reference, with no copying or check for null or empty.
     */
    private List<FreshTaskVM> tasks;

    public List<FreshTaskVM> getTasks() {
        return tasks;
    }

    public void setTasks(List<FreshTaskVM> tasks) {
        this.tasks = tasks;
    }
}
