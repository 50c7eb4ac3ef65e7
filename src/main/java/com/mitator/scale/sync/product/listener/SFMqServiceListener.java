package com.mitator.scale.sync.product.listener;

/**
 * Outcome of MqttManager.init's connect, called on each successful connect and on failures.
 */
public interface SFMqServiceListener {
    void onConnectSuccess();
    void onConnectError(Throwable throwable);
}
