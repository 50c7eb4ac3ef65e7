package com.mitator.scale.sync.product.listener;

/**
 * The server sends a new admin password (resetPassword).
 */
public interface SFMqResetPasswordListener {
    void onResetPassword(String password);
}
