/*
 * Holds one exception entry of a settlement record as text content plus a type name, with an enum
 * of the known type names.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;

public class ExceptionTaskDetailVO implements Serializable {
    private String content;
    /**
     * A plain String, so the compiler does not tie it to ExceptionType; storing name() of a
     * constant gives the exact spelling listed below.
     */
    private String exceptionType;

    public String getContent() {
        return content;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    /**
     * name() returns these lowercase, underscore-joined identifiers as written, for example
     * price_adjustment.
     */
    public enum ExceptionType implements Serializable{
        mark,
        peel,
        price_adjustment,
        discount,
        key_products
    }
}
