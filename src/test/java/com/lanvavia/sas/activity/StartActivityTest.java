/*
 * Checks StartActivity's routing: a saved session plus a non-empty shop list opens MainActivity,
 * anything less opens LoginActivity, and a saved language is applied to the next screen. Tests
 * write preference strings directly with save() and read the target with startsNext(), which also
 * requires the start screen to finish itself.
 */
package com.lanvavia.sas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lanvavia.sas.AppTestSupport;
import com.lanvavia.sas.R;
import com.lanvavia.sas.utils.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Minimal saved login: code 1 with a token and nickname under data.userinfo.
     */
    private static final String SESSION = "{\"code\":1,\"data\":{\"userinfo\":{\"token\":\"t1\",\"nickname\":\"Li Lei\"}}}";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        AppTestSupport.backend();
    }

    private void save(String key, String value) {
        // commit() writes synchronously, so the value is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserUtils.USER_INFO_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private String startsNext() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen must finish itself instead of staying on the back stack.
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void savedSessionWithShopOpensMain() {
        save("loginBase", SESSION);
        save("shopDataBean", "{\"code\":1,\"data\":[{\"shopuid\":\"S001\",\"name\":\"Green Valley Market\"}]}");
        assertEquals(MainActivity.class.getName(), startsNext());
    }

    @Test
    public void withoutSessionOrShopOpensLogin() {
        assertEquals(LoginActivity.class.getName(), startsNext());
        save("loginBase", SESSION);
        // A session with an empty shop array routes the same as having no session.
        save("shopDataBean", "{\"code\":1,\"data\":[]}");
        assertEquals(LoginActivity.class.getName(), startsNext());
    }

    @Test
    public void savedLanguageApplies() {
        // With "zh" saved, the login button on the next screen shows the Chinese label.
        save("language", "zh");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent login = shadowOf(start).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("登录", ((TextView) activity.findViewById(R.id.btnLogin)).getText().toString());
    }
}
