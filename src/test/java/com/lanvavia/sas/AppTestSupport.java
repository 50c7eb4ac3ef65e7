package com.lanvavia.sas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.sas.activity.LoginActivity;
import com.lanvavia.sas.activity.MainActivity;
import com.lanvavia.sas.activity.StartActivity;
import com.lanvavia.sas.adapter.GrouponGoodsAdapter;
import com.lanvavia.sas.adapter.ShopTypeAdapter;
import com.lanvavia.sas.http.POSApiSerview;
import com.lanvavia.sas.utils.UserUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shopbackend.ShopBackend;

/** The shop backend stand-in (one per test JVM, as ApiConfig reads its URL once) and app helpers. */
public final class AppTestSupport {
    private static ShopBackend backend;

    private AppTestSupport() {
    }

    /** Starts the backend once, points the app at it, and brings it up again if a test took it down. */
    public static synchronized ShopBackend backend() throws Exception {
        if (backend == null) {
            backend = ShopBackend.start(Paths.get(ShopBackend.DEFAULT_DATA), 0);
            System.setProperty("sas.base.url", backend.baseUrl());
        }
        assertTrue("ApiConfig was read before the backend started", POSApiSerview.POS_URL.startsWith(backend.baseUrl()));
        backend.setAvailable(true);
        return backend;
    }

    /**
     * A new install: no saved settings, and a scale port that is no device, so the start's port
     * probe touches nothing on this machine.
     */
    public static void freshInstall() throws Exception {
        Field instance = UserUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(UserUtils.USER_INFO_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear()
                .putString("serialPortName", Paths.get("target", "no-scale-port").toAbsolutePath().toString())
                .commit();
        ShadowUtilis.PORTS.clear();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the backend. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The activity the given one started last, or waits for one. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app as the launcher does and logs in on its login screen; returns the main screen's intent. */
    public static Intent logIn(String phone, String password) throws Exception {
        backend();
        Intent login = nextStarted(Robolectric.buildActivity(StartActivity.class).setup().get());
        return logInOn(login, phone, password);
    }

    /** Logs in on the login screen the given intent opens; returns the main screen's intent. */
    public static Intent logInOn(Intent login, String phone, String password) throws Exception {
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.etUserName)).setText(phone);
        ((EditText) activity.findViewById(R.id.etUserPwd)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * Starts the scale simulator with its port at the given link, saved as the app's scale port (call it once logged in); also
     * the only port the machine lists, and the fixed scan list is pointed at paths that are no device.
     */
    public static Process scale(Path link) throws Exception {
        Process sim = new ProcessBuilder("python3", "stubs/scale/scale_sim.py", link.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        new BufferedReader(new InputStreamReader(sim.getInputStream())).readLine();
        UserUtils.getInstance().setSerialPortName(RuntimeEnvironment.getApplication(), link.toString());
        ShadowUtilis.PORTS.add(link.toString());
        Field scan = MainActivity.class.getDeclaredField("SCAN_PORTS");
        scan.setAccessible(true);
        String[] ports = (String[]) scan.get(null);
        for (int i = 0; i < ports.length; i++) {
            ports[i] = Paths.get("target", "no-port-" + i).toAbsolutePath().toString();
        }
        return sim;
    }

    /** Puts a load of the given kilograms on the simulator's pan. */
    public static void place(Process sim, String kg) throws Exception {
        sim.getOutputStream().write(("w " + kg + "\n").getBytes());
        sim.getOutputStream().flush();
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The message of the message popup shown last. */
    public static String popupMessage() {
        return ((TextView) popup().findViewById(R.id.hint_tv)).getText().toString();
    }

    public static GrouponGoodsAdapter goods(Activity activity) {
        return (GrouponGoodsAdapter) ((RecyclerView) activity.findViewById(R.id.shop_rv)).getAdapter();
    }

    public static ShopTypeAdapter tabs(Activity activity) {
        return (ShopTypeAdapter) ((RecyclerView) activity.findViewById(R.id.rv_choose_menu3)).getAdapter();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
