package com.mitator.scale.sync.product.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.mitator.recognition.SFAiFreshManager;
import com.mitator.recognition.online.upload.UploadDataManager;
import com.mitator.recognition.online.upload.db.ExceptionTaskDbHelper;
import com.mitator.saas.fresh.sdk.FreshSaasClient;
import com.mitator.scale.sync.product.lossprevent.SFLossPreventManager;

import java.lang.reflect.Field;

import org.eclipse.paho.android.service.MqttService;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import vendorcloud.VendorCloudServer;

/**
 * What a new app process on a device gives the SDK, done for a Robolectric test.
 */
public final class ScaleSdkEnv {

    /** The broker and the cloud stand-in of a test class, with the SDK's two URLs pointed at them. */
    public static final class Servers extends ExternalResource {
        public MosquittoBroker broker;
        public VendorCloudServer cloud;

        @Override
        protected void before() throws Throwable {
            broker = new MosquittoBroker();
            cloud = new VendorCloudServer();
            System.setProperty("sf.saas.url", cloud.start());
            System.setProperty("sf.mqtt.url", broker.url());
        }

        @Override
        protected void after() {
            try {
                broker.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            cloud.stop();
        }
    }

    /**
     * A new process: the SDK's process singletons start empty, and binding Paho's MqttService
     * (declared in the manifest) gives its binder, as Android does.
     */
    public static Application newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{MqttManager.class, FreshSaasClient.class, SFLossPreventManager.class,
                SFAiFreshManager.class, UploadDataManager.class, ExceptionTaskDbHelper.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
        return app;
    }
}
