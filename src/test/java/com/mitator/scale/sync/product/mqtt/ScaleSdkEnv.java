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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a new app process on a device gives the SDK, done for a Robolectric test.
 */
public final class ScaleSdkEnv {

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
