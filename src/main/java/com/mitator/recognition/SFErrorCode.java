/*
 * Error codes for the recognition SDK, each carrying a numeric code and an optional detail message
 * that callers attach through chained setters. Enum constants are singletons, so setCode and
 * setMessage change state that every holder of that constant sees. toString returns localized text
 * from getI18NMessage when SFFields.context is set, and otherwise the constant name followed by
 * the bracketed detail.
 */
package com.mitator.recognition;

import android.content.Context;
import android.text.TextUtils;

import com.mitator.recognition.config.SFFields;

public enum SFErrorCode {
    UNKNOWN, SUCCESS, EMPTY, PARAM_ERROR,
    APP_AUTH_EMPTY, LICENSE_NOT_ACTIVATED,LICENSE_INVALID,LICENSE_EXPIRED,LICENSE_DEACTIVED,
    LICENSE_ACTIVATION_FAIL,LICENSE_TRIAL_FAIL,LICENSE_DEACTIVATION_FAIL,
    SDK_NOT_INIT,LOAD_MODEL_ERROR,INVALID_STATUS,
    IMAGE_ERROR, IMAGE_CROP_EMPTY, DETECT_HAND, DETECT_BAG, DETECT_BLANK;


    /**
     * Stays -1 until setCode assigns a value; getCode returns whatever was last stored.
     */
    int code = -1;
    String message;

    public int getCode() {
        return code;
    }

    /**
     * Wraps a non-empty message in parentheses so it can be appended directly to a label, e.g.
     * "timeout" becomes "(timeout)"; null or empty gives "".
     */
    public String getMessage() {
        if (TextUtils.isEmpty(message))
            return "";
        return "(" + message + ")";
    }

    public boolean isOk() {
        return this == SUCCESS;
    }

    /**
     * Returns the same constant so calls can chain, e.g. PARAM_ERROR.setCode(3).setMessage("x").
     */
    public SFErrorCode setCode(int code) {
        this.code = code;
        return this;
    }

    public SFErrorCode setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        // The context is read on every call, so a constant prints its name until SFFields.context
        // is assigned and prints localized text after that.
        if (SFFields.context != null){
            return getI18NMessage(SFFields.context,this);
        } else {
            return name() + getMessage();
        }
    }

    /**
     * Maps each constant to its string resource and appends getMessage(). A constant without its
     * own branch, such as UNKNOWN or LICENSE_TRIAL_FAIL, falls through to the unknown-error text.
     */
    public static  String getI18NMessage(Context context,SFErrorCode errorCode) {
        String errorName = "";
        if (errorCode == SUCCESS){
            errorName = context.getString(R.string.sf_sdk_error_msg_success) + errorCode.getMessage();
        } else if (errorCode == PARAM_ERROR){
            errorName = context.getString(R.string.sf_sdk_error_msg_invalid_param) + errorCode.getMessage();
        } else if (errorCode == APP_AUTH_EMPTY){
            errorName = context.getString(R.string.sf_sdk_error_msg_app_auth_empty) + errorCode.getMessage();
        } else if (errorCode == LICENSE_NOT_ACTIVATED){
            errorName = context.getString(R.string.sf_sdk_error_msg_inactivate) + errorCode.getMessage();
        } else if (errorCode == LICENSE_INVALID){
            errorName = context.getString(R.string.sf_sdk_error_msg_invalid_device) + errorCode.getMessage();
        } else if (errorCode == LICENSE_EXPIRED){
            errorName = context.getString(R.string.sf_sdk_error_msg_invalid_date) + errorCode.getMessage();
        } else if (errorCode == LICENSE_DEACTIVED){
            errorName = context.getString(R.string.sf_sdk_error_msg_deactivated) + errorCode.getMessage();
        } else if (errorCode == LICENSE_ACTIVATION_FAIL){
            errorName = context.getString(R.string.sf_sdk_error_msg_activate_fail) + errorCode.getMessage();
        } else if (errorCode == LICENSE_DEACTIVATION_FAIL){
            errorName = context.getString(R.string.sf_sdk_error_msg_deactivate_fail) + errorCode.getMessage();
        } else if (errorCode == SDK_NOT_INIT){
            errorName = context.getString(R.string.sf_sdk_error_msg_un_init) + errorCode.getMessage();
        } else if (errorCode == LOAD_MODEL_ERROR){
            errorName = context.getString(R.string.sf_sdk_error_msg_load_model_error) + errorCode.getMessage();
        } else if (errorCode == IMAGE_ERROR){
            errorName = context.getString(R.string.sf_sdk_error_msg_image_error) + errorCode.getMessage();
        } else if (errorCode == IMAGE_CROP_EMPTY){
            errorName = context.getString(R.string.sf_sdk_error_msg_image_crop_empty) + errorCode.getMessage();
        } else if (errorCode == DETECT_HAND){
            errorName = context.getString(R.string.sf_sdk_error_msg_detect_hand) + errorCode.getMessage();
        } else if (errorCode == DETECT_BAG){
            errorName = context.getString(R.string.sf_sdk_error_msg_detect_bag) + errorCode.getMessage();
        } else if (errorCode == DETECT_BLANK){
            errorName = context.getString(R.string.sf_sdk_error_msg_detect_blank) + errorCode.getMessage();
        } else if (errorCode == INVALID_STATUS){
            errorName = context.getString(R.string.sf_sdk_error_msg_invalid_status) + errorCode.getMessage();
        } else if (errorCode == EMPTY){
            // EMPTY has no label, so with no message it yields an empty string.
            errorName = errorCode.getMessage();
        } else{
            errorName = context.getString(R.string.sf_sdk_error_msg_unknown) + errorCode.getMessage();
        }
        return errorName;
    }
}
