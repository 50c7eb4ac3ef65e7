/*
 * An unchecked exception carrying an ExceptionCode, created only through create. Its message falls
 * back to the code's message, and toString shows the code name, its code and the message.
 */
package com.mitator.fresh.model.sync.client.exception;

public class BusinessException extends RuntimeException {
    private final ExceptionCode code;

    private BusinessException(ExceptionCode code, String message) {
        // A null or empty message is replaced by the code's own message.
        super(message == null || message.isEmpty() ? code.getMessage() : message);
        this.code = code;
    }

    public static BusinessException create(ExceptionCode code, String message) {
        return new BusinessException(code, message);
    }

    @Override
    public String toString() {
        return "BusinessException{" + code + "(" + code.getCode() + "): " + getMessage() + "}";
    }
}
