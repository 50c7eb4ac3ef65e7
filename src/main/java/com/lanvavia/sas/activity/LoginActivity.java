/*
 * Runs the login screen: it signs in with the typed or prefilled phone and password, then chains
 * three requests, each started from the previous one's success callback. A failed login or shop
 * request stops the chain with a toast and leaves the user here. The branding request opens the
 * main screen whether it works or not. Toasts and the final navigation go through runOnUiThread,
 * so the HTTP callbacks may arrive on any thread.
 */
package com.lanvavia.sas.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvavia.sas.R;
import com.lanvavia.sas.bean.LoginBase;
import com.lanvavia.sas.bean.ShopDataBean;
import com.lanvavia.sas.http.OkHttpUtil;
import com.lanvavia.sas.http.POSApiSerview;
import com.lanvavia.sas.util.AlphanumericKeyboardDialog;
import com.lanvavia.sas.util.AppReleaseDialog;
import com.lanvavia.sas.utils.ShopLogoHelper;
import com.lanvavia.sas.utils.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Login: ends any saved session when it opens, posts the phone and password, keeps the session,
 * fetches the user's shops and the shop logo, then opens the main screen. The letter keyboard
 * types into the focused field.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Holds the login phone, despite its name. It is also where the letter keyboard types whenever
     * the password field lacks focus.
     */
    private EditText etUserName;
    private EditText etUserPwd;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language before any resource is read, so this
        // screen's strings follow that choice.
        super.attachBaseContext(MainActivity.updateBaseContext(newBase, UserUtils.getInstance().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Only the stored login base is dropped. The saved phone and password stay and are put
        // back into the fields below.
        UserUtils.getInstance().setLoginBase(this, null);
        etUserName = findViewById(R.id.etUserName);
        etUserPwd = findViewById(R.id.etUserPwd);
        etUserName.setText(UserUtils.getInstance().getLoginPhone());
        etUserPwd.setText(UserUtils.getInstance().getLoginPassword());
        ShopLogoHelper.loadInto(this, (ImageView) findViewById(R.id.ivLoginLogo));
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
        findViewById(R.id.btnAppUpdate).setOnClickListener(v -> AppReleaseDialog.show(this));
        findViewById(R.id.btnOpenAlphaKeyboard).setOnClickListener(v ->
                AlphanumericKeyboardDialog.show(this, new AlphanumericKeyboardDialog.Callback() {
                    @Override
                    public void onCharacter(String ch) {
                        focusedField().append(ch);
                    }

                    @Override
                    public void onBackspace() {
                        Editable text = focusedField().getText();
                        // Guards an empty field, where the delete range would start at -1.
                        if (text.length() > 0) {
                            text.delete(text.length() - 1, text.length());
                        }
                    }
                }));
    }

    private EditText focusedField() {
        // The password field counts only when it has focus. In every other case, including when
        // neither field has focus, input goes to the user name.
        return etUserPwd.hasFocus() ? etUserPwd : etUserName;
    }

    private void toast(String message) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so the network
        // callbacks can call this from any thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    private void login() {
        String phone = etUserName.getText().toString().trim();
        // The phone is trimmed but the password is not, so spaces typed in a password are sent as
        // they are.
        String password = etUserPwd.getText().toString();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            toast(getString(R.string.login_tips));
            return;
        }
        toast(getString(R.string.login_loading));
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + POSApiSerview.login, params, this, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String response) {
                // An empty body gets its own message, separate from the data error.
                if (response.isEmpty()) {
                    toast(getString(R.string.login_empty_response));
                    return;
                }
                LoginBase loginBase;
                try {
                    // Malformed JSON makes Gson throw JsonSyntaxException, which is a
                    // RuntimeException and is caught here.
                    loginBase = new Gson().fromJson(response, LoginBase.class);
                } catch (RuntimeException e) {
                    toast(getString(R.string.login_data_error));
                    return;
                }
                // Only code 1 with data and userinfo present is a success. The token is read from
                // userinfo below, so these nulls are ruled out first.
                if (loginBase == null || loginBase.getCode() != 1 || loginBase.getData() == null
                        || loginBase.getData().getUserinfo() == null) {
                    // Appends the server's msg when the body parsed; for example, a code 0 reply
                    // shows the data error followed by its text.
                    toast(getString(R.string.login_data_error) + (loginBase == null ? "" : " " + loginBase.getMsg()));
                    return;
                }
                // Session, phone and password are saved before the shop request, so they stay
                // saved even when that request then fails.
                UserUtils.getInstance().setLoginBase(LoginActivity.this, loginBase);
                UserUtils.getInstance().setLoginPhone(LoginActivity.this, phone);
                UserUtils.getInstance().setLoginPassword(LoginActivity.this, password);
                fetchShops(loginBase.getData().getUserinfo().getToken());
            }

            @Override
            public void onFailure(IOException e) {
                toast(getString(R.string.login_network_error) + " " + e.getMessage());
            }
        });
    }

    private void fetchShops(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + POSApiSerview.shopList, params, this, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String response) {
                ShopDataBean shops;
                try {
                    shops = new Gson().fromJson(response, ShopDataBean.class);
                } catch (RuntimeException e) {
                    shops = null;
                }
                // A parse failure is folded into null, so it and any code other than 1 show the
                // same message.
                if (shops == null || shops.getCode() != 1) {
                    toast(getString(R.string.login_fetch_shop_failed));
                    return;
                }
                if (shops.getData() == null || shops.getData().isEmpty()) {
                    toast(getString(R.string.login_no_shop));
                    return;
                }
                // Another shop's saved catalog must not show: the main screen syncs when none is saved.
                ShopDataBean before = UserUtils.getInstance().getShopDataBean();
                // Only the first shop's shopuid is compared. With nothing saved before, or shop A
                // saved and shop B now first, both cached catalogs are cleared, while the same
                // first shop keeps them.
                if (before == null || before.getData() == null || before.getData().isEmpty()
                        || !shops.getData().get(0).getShopuid().equals(before.getData().get(0).getShopuid())) {
                    UserUtils.getInstance().setGrouponGoodsBeanJson(LoginActivity.this, null);
                    UserUtils.getInstance().setCategoryListBeanJson(LoginActivity.this, null);
                }
                // Saved only after the comparison above, which has to read the previous list.
                UserUtils.getInstance().setShopDataBean(LoginActivity.this, shops);
                fetchBranding();
            }

            @Override
            public void onFailure(IOException e) {
                toast(getString(R.string.login_fetch_shop_failed) + " " + e.getMessage());
            }
        });
    }

    private void fetchBranding() {
        OkHttpUtil.getAsync(POSApiSerview.POS_URL + POSApiSerview.branding, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject root = new Gson().fromJson(response, JsonObject.class);
                    // This endpoint reports success with code 0, unlike login and the shop list,
                    // which use 1.
                    if (root.get("code").getAsInt() == 0) {
                        // A missing data or logo_url field, or an empty body, throws here and
                        // lands in the catch below.
                        ShopLogoHelper.cacheUrl(LoginActivity.this,
                                root.getAsJsonObject("data").get("logo_url").getAsString());
                    }
                } catch (RuntimeException ignored) {
                    // The logo is optional: the local one stays.
                }
                // Reached on both paths, so the logo never holds up entering the app.
                openMain();
            }

            @Override
            public void onFailure(IOException e) {
                openMain();
            }
        });
    }

    private void openMain() {
        runOnUiThread(() -> {
            Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the login screen, so Back from the main screen does not return
            // here.
            finish();
        });
    }
}
