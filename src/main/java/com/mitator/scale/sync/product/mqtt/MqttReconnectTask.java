/*
 * Runnable that MqttManager.connect posts when the network is unavailable; running it calls
 * connect again.
 */
package com.mitator.scale.sync.product.mqtt;

class MqttReconnectTask implements Runnable {

    final MqttManager manager;

    MqttReconnectTask(MqttManager mqttManager) {
        this.manager = mqttManager;
    }

    @Override
    public void run() {
        manager.connect();
    }
}
