package com.lanvavia.sas.activity;

import static com.lanvavia.sas.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavia.sas.AppTestSupport;
import com.lanvavia.sas.R;
import com.lanvavia.sas.utils.UserUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        AppTestSupport.backend();
    }

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void collectButtons(View view, List<Button> out) {
        if (view instanceof Button) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Button key(Dialog dialog, String text) {
        List<Button> buttons = new ArrayList<>();
        collectButtons(dialog.getWindow().getDecorView(), buttons);
        for (Button b : buttons) {
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no key " + text);
    }

    @Test
    public void goodCredentialsReachMainScreenWithShopAndNickname() throws Exception {
        Intent main = AppTestSupport.logIn("13800000001", "123456");
        assertEquals("13800000001", UserUtils.getInstance().getLoginPhone());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(UserUtils.USER_INFO_PREFERENCES_NAME, 0)
                .getAll().containsValue("123456"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Green Valley Market", ((TextView) activity.findViewById(R.id.tv_main_shop_name)).getText().toString());
        assertEquals("Li Lei", ((TextView) activity.findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsItsMessageAndStays() throws Exception {
        LoginActivity activity = loginScreen();
        ((EditText) activity.findViewById(R.id.etUserName)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.etUserPwd)).setText("000000");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("wrong account or password"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(UserUtils.getInstance().getLoginBase());
    }

    @Test
    public void accountWithoutShopSaysSo() throws Exception {
        LoginActivity activity = loginScreen();
        ((EditText) activity.findViewById(R.id.etUserName)).setText("13800000002");
        ((EditText) activity.findViewById(R.id.etUserPwd)).setText("123456");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> activity.getString(R.string.login_no_shop).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void letterKeyboardTypesIntoFocusedField() {
        LoginActivity activity = loginScreen();
        EditText password = activity.findViewById(R.id.etUserPwd);
        password.setText("");
        password.requestFocus();
        activity.findViewById(R.id.btnOpenAlphaKeyboard).performClick();
        Dialog keyboard = ShadowDialog.getLatestDialog();
        key(keyboard, "a").performClick();
        key(keyboard, "A").performClick();
        key(keyboard, "b").performClick();
        key(keyboard, "c").performClick();
        key(keyboard, "\u232B").performClick();
        assertEquals("aB", password.getText().toString());
    }

    @Test
    public void updateListShowsReleasesAndDownloadsTheChosenOne() throws Exception {
        LoginActivity activity = loginScreen();
        activity.findViewById(R.id.btnAppUpdate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvReleases);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View installed = list.getAdapter().getView(1, null, list);
        assertEquals("1.1.0", ((TextView) installed.findViewById(R.id.tvVersionName)).getText().toString());
        assertEquals(View.VISIBLE, installed.findViewById(R.id.tvBadgeCurrent).getVisibility());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File dir = new File(activity.getExternalCacheDir(), "apk_update");
        File[] apk = new File[1];
        waitFor(() -> {
            File[] files = dir.listFiles((d, name) -> name.startsWith("posvox-weigh-1.2.0-") && name.endsWith(".apk"));
            return files != null && files.length == 1 && (apk[0] = files[0]) != null;
        });
        assertEquals("retail_weigh 1.2.0 package stand-in", new String(Files.readAllBytes(apk[0].toPath()), "UTF-8"));
    }
}
