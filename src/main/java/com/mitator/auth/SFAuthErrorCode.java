/*
 * Defines the outcomes of license operations, each optionally carrying a detail message. It also
 * turns them into readable text and maps native check results onto them. Because every constant is
 * a single shared instance, setMessage changes that constant for all later readers until it is set
 * again. toString gives localized text once SFAuthManager.getInstance has stored an application
 * context in AppContextHolder, and otherwise gives the constant name plus the message.
 */
package com.mitator.auth;

import android.content.Context;
import android.text.TextUtils;

import com.mitator.check.imageproc.R;

public enum SFAuthErrorCode {
    SUCCESS,
    PARAM_ERROR,
    LICENSE_NOT_ACTIVATED,
    LICENSE_INVALID,
    LICENSE_EXPIRED,
    LICENSE_DEACTIVED,
    LICENSE_ACTIVATION_FAIL,
    LICENSE_TRIAL_FAIL,
    LICENSE_DEACTIVATION_FAIL,
    BUSY,
    UNKNOWN;

    /**
     * Never null after construction; an empty string means no detail.
     */
    String message = "";

    public SFAuthErrorCode setMessage(String msg) {
        this.message = msg;
        return this;
    }

    /**
     * Wraps a non-empty detail in parentheses so it can be appended directly to a label: "Code:-5"
     * becomes "(Code:-5)", and an empty or null message becomes "".
     */
    public String getMessage() {
        if (TextUtils.isEmpty(this.message)) {
            return "";
        }
        return "(" + this.message + ")";
    }

    public boolean isOk() {
        return this == SUCCESS;
    }

    @Override
    public String toString() {
        if (AppContextHolder.context != null) {
            return getAuthErrorCodeMessage(AppContextHolder.context, this);
        }
        // Without a context, UNKNOWN carrying "Code:-5" prints as "UNKNOWN(Code:-5)".
        return super.toString() + getMessage();
    }

    /**
     * LICENSE_TRIAL_FAIL and UNKNOWN have no branch of their own, so both take the final else and
     * get the unknown-error text.
     */
    public static String getAuthErrorCodeMessage(Context context, SFAuthErrorCode code) {
        if (code == SUCCESS) {
            return context.getString(R.string.core_error_msg_success) + code.getMessage();
        } else if (code == PARAM_ERROR) {
            return context.getString(R.string.core_error_msg_param_error) + code.getMessage();
        } else if (code == LICENSE_NOT_ACTIVATED) {
            return context.getString(R.string.core_error_msg_not_activate) + code.getMessage();
        } else if (code == LICENSE_INVALID) {
            return context.getString(R.string.core_error_msg_invalid_device) + code.getMessage();
        } else if (code == LICENSE_EXPIRED) {
            return context.getString(R.string.core_error_msg_invalid_date) + code.getMessage();
        } else if (code == LICENSE_DEACTIVED) {
            return context.getString(R.string.core_error_msg_already_deactivated) + code.getMessage();
        } else if (code == LICENSE_ACTIVATION_FAIL) {
            return context.getString(R.string.core_error_msg_activate_failed) + code.getMessage();
        } else if (code == LICENSE_DEACTIVATION_FAIL) {
            return context.getString(R.string.core_error_msg_deactivate_failed) + code.getMessage();
        } else if (code == BUSY) {
            return context.getString(R.string.core_error_msg_busy) + code.getMessage();
        } else {
            return context.getString(R.string.core_error_msg_unknown) + code.getMessage();
        }
    }

    /**
     * Only 0, -1001, -1002 and -1007 map to named outcomes. Any other code yields UNKNOWN with the
     * raw number as its message, so -5 becomes UNKNOWN carrying "Code:-5".
     */
    public static SFAuthErrorCode convertCheckResultCode(int resultCode) {
        if (resultCode == 0) {
            return SUCCESS;
        } else if (resultCode == -1001) {
            return LICENSE_INVALID;
        } else if (resultCode == -1002) {
            return LICENSE_EXPIRED;
        } else if (resultCode == -1007) {
            return LICENSE_NOT_ACTIVATED;
        } else {
            return UNKNOWN.setMessage("Code:" + resultCode);
        }
    }
}
