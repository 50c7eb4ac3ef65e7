/*
 * Picks the first screen at launch. Settings are loaded and the stored language is applied before
 * the activity gets its context. onCreate then reads the saved login and shop list, starts the
 * main screen only when both are present, and otherwise starts the login screen.
 */
package com.lanvavia.sas.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvavia.sas.R;
import com.lanvavia.sas.bean.LoginBase;
import com.lanvavia.sas.bean.ShopDataBean;
import com.lanvavia.sas.utils.UserUtils;

/**
 * Launcher: loads the saved settings, then opens the main screen when a session with a shop is
 * saved, otherwise the login screen.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The settings must be loaded before getLanguage is read on the next line, or the stored
        // language could not be applied to the new context.
        UserUtils.getInstance().init(newBase);
        super.attachBaseContext(MainActivity.updateBaseContext(newBase, UserUtils.getInstance().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        LoginBase login = UserUtils.getInstance().getLoginBase();
        ShopDataBean shops = UserUtils.getInstance().getShopDataBean();
        // A session needs every link from the login result down to a non-empty token; any null on
        // the way counts as no session.
        boolean session = login != null && login.getData() != null && login.getData().getUserinfo() != null
                && !TextUtils.isEmpty(login.getData().getUserinfo().getToken());
        // An empty shop list counts as no shop, so a login with a token but no shops still goes to
        // the login screen.
        boolean shop = shops != null && shops.getData() != null && !shops.getData().isEmpty();
        startActivity(new Intent(this, session && shop ? MainActivity.class : LoginActivity.class));
        // Closed after starting the next screen, so Back does not return to this blank launcher.
        finish();
    }
}
