package com.mitator.scale.sync.product;

/**
 * Result of the MQ service and loss-prevention calls. Like the SDK's other error codes, the extra
 * message is held on the shared constant until the next setExtraMessage call.
 */
public enum SFMqErrorCode {
    SUCCESS,
    PARAM_ERROR,
    INIT_FAILED,
    UNINIT,
    LICENSE_NOT_ACTIVATED,
    INVALID_STATUS,
    UNKNOWN;

    String extraMessage = "";

    public SFMqErrorCode setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
        return this;
    }

    public String getExtraMessage() {
        return extraMessage;
    }
}
