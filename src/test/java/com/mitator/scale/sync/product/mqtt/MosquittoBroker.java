/*
 * Runs a real mosquitto process on a loopback port for the tests and publishes to it as the server
 * would. The constructor takes a free port from a throwaway ServerSocket, writes a one-listener
 * config that allows anonymous clients, and starts the process. stop and start can be called again
 * to cut and restore the link. publish connects its own client when needed, so it keeps working
 * after a restart.
 */
package com.mitator.scale.sync.product.mqtt;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Debian's mosquitto, started by a test on a free loopback port, and a plain Paho client that
 * publishes to it as the server would.
 */
public final class MosquittoBroker {
    private final File conf;
    private final int port;
    private Process process;
    private MqttClient publisher;

    public MosquittoBroker() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n")
                .getBytes(StandardCharsets.UTF_8));
        start();
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    public void start() throws Exception {
        process = new ProcessBuilder("mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls the port until mosquitto accepts. It gives up after about 100 sleeps of 50 ms
        // (about 5 s), or at once if the process has already exited.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i > 100 || !process.isAlive()) throw new IllegalStateException("mosquitto did not start", e);
                Thread.sleep(50);
            }
        }
    }

    public void publish(String topic, String payload) throws Exception {
        // The client is created again whenever it is missing or disconnected, for example after
        // stop cleared it.
        if (publisher == null || !publisher.isConnected()) {
            publisher = new MqttClient(url(), "test-server", new MemoryPersistence());
            publisher.connect();
        }
        // QoS 2, not retained, so only clients subscribed at that moment receive the message.
        publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, false);
    }

    public void stop() throws Exception {
        if (publisher != null && publisher.isConnected()) publisher.disconnectForcibly(100, 100);
        // Cleared so that the next publish after start connects a new client.
        publisher = null;
        process.destroy();
        process.waitFor();
    }
}
