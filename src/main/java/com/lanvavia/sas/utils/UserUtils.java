/*
 * Keeps one shared in-memory copy of session, shop and device settings, and mirrors changes into
 * the private "user_info" SharedPreferences file. Callers get the object from getInstance and must
 * call init with a Context before reading, because init is the only place stored values are
 * loaded. Each setter assigns the field first and then edits the matching key. Some setters use
 * commit, which blocks until the file is written, and others use apply, which writes in the
 * background. Login and shop objects are stored as Gson JSON and rebuilt in init, while the list
 * data stays as raw JSON strings.
 */
package com.lanvavia.sas.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvavia.sas.bean.LoginBase;
import com.lanvavia.sas.bean.ShopDataBean;

/**
 * Process-wide cache of values kept in the "user_info" preferences file. Each setter updates the
 * field and its stored key together, so getters read memory only and match disk once init has run.
 */
public class UserUtils {

    /**
     * Passed with MODE_PRIVATE by init and every setter, so all keys live in one file that only
     * this app can read.
     */
    public static final String USER_INFO_PREFERENCES_NAME = "user_info";
    public static final String DEFAULT_LANGUAGE = "en";
    private static UserUtils instance;
    private ShopDataBean shopDataBean;
    private String shopLogoUrl;
    private LoginBase loginBase;
    private String licenseNo;
    private String discount;
    private String serialPortName;
    private String grouponGoodsBeanJson;
    private String categoryListBeanJson;
    private String loginPhone;
    private String loginPassword;
    private String backgroundBeanJson;
    private String language;
    private boolean prePackMode;

    /**
     * Created lazily on first call. All fields stay at Java defaults (null or false) until init is
     * called.
     */
    public static UserUtils getInstance() {
        if (instance == null) {
            instance = new UserUtils();
        }
        return instance;
    }

    /**
     * Loads every field, using defaults for absent keys: "100" for discount, "/dev/ttyS7" for the
     * port, "en" for language, false for the mode flag and "" elsewhere. The two object entries
     * are parsed only when non-empty, so a blank entry leaves the field unchanged instead of
     * nulling it, and a second init does not clear a loginBase already held. Stored JSON that Gson
     * cannot parse makes fromJson throw out of init, and the fields after it are left unloaded.
     */
    public void init(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (!TextUtils.isEmpty(preferences.getString("loginBase", ""))) {
            this.loginBase = new Gson().fromJson(preferences.getString("loginBase", ""), LoginBase.class);
        }
        if (!TextUtils.isEmpty(preferences.getString("shopDataBean", ""))) {
            this.shopDataBean = new Gson().fromJson(preferences.getString("shopDataBean", ""), ShopDataBean.class);
        }
        this.licenseNo = preferences.getString("licenseNo", "");
        this.grouponGoodsBeanJson = preferences.getString("grouponGoodsBeanJson", "");
        this.categoryListBeanJson = preferences.getString("categoryListBeanJson", "");
        this.loginPassword = preferences.getString("loginPassword", "");
        this.loginPhone = preferences.getString("loginPhone", "");
        this.discount = preferences.getString("discount", "100");
        this.serialPortName = preferences.getString("serialPortName", "/dev/ttyS7");
        this.backgroundBeanJson = preferences.getString("backgroundBeanJson", "");
        this.language = preferences.getString("language", DEFAULT_LANGUAGE);
        this.shopLogoUrl = preferences.getString("shopLogoUrl", "");
        this.prePackMode = preferences.getBoolean("prePackMode", false);
    }

    public boolean isPrePackMode() {
        return prePackMode;
    }

    /**
     * Written with apply, so the field changes at once while the disk write finishes in the
     * background.
     */
    public void setPrePackMode(Context context, boolean prePackMode) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        this.prePackMode = prePackMode;
        edit.putBoolean("prePackMode", prePackMode);
        edit.apply();
    }

    /**
     * Returns "en" both before init and after setLanguage was given null or "", so a caller never
     * receives an empty language code.
     */
    public String getLanguage() {
        if(TextUtils.isEmpty(language)){
            return DEFAULT_LANGUAGE;
        }
        return language;
    }

    /**
     * Written with commit, which blocks the calling thread until the file is saved; its success
     * result is ignored. A null language removes the key, so the next init reads "en".
     */
    public void setLanguage(Context context,String language) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.language = language;
        edit.putString("language",language);
        edit.commit();
    }

    public String getBackgroundBeanJson() {
        return backgroundBeanJson;
    }

    /**
     * Applied in the background. A null value removes the key, so init then reads "", while this
     * instance still returns null.
     */
    public void setBackgroundBeanJson(Context context, String backgroundBeanJson) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        this.backgroundBeanJson = backgroundBeanJson;
        edit.putString("backgroundBeanJson", backgroundBeanJson);
        edit.apply();
    }

    public String getSerialPortName() {
        return serialPortName;
    }

    /**
     * Passing null to putString removes the key, so the next init reads "/dev/ttyS7" again, while
     * this instance keeps null.
     */
    public void setSerialPortName(Context context,String serialPortName) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.serialPortName = serialPortName;
        edit.putString("serialPortName",serialPortName);
        edit.commit();
    }

    public String getDiscount() {
        return discount;
    }

    /**
     * Stored as text with no range check. A null value removes the key, so the next init restores
     * "100".
     */
    public void setDiscount(Context context,String discount) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.discount = discount;
        edit.putString("discount",discount);
        edit.commit();
    }

    public String getLicenseNo() {

        return licenseNo;
    }

    /**
     * Null or empty is stored as "". The in-memory field keeps the given value, so getLicenseNo
     * can return null until the next init.
     */
    public void setLicenseNo(Context context,String licenseNo) {
        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.licenseNo = licenseNo;
        Log.i("ttt",">>>>>>>license_no_et>>>12>>>"+licenseNo);
        if(TextUtils.isEmpty(licenseNo)) {
            edit.putString("licenseNo","");
        }else {
            edit.putString("licenseNo",licenseNo);
        }
        edit.commit();

    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(Context context,String loginPassword) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        // The password stays in memory for this run only; any copy an older version stored is
        // removed from the file.
        this.loginPassword = loginPassword;
        edit.remove("loginPassword");
        edit.apply();
    }

    public String getLoginPhone() {
        return loginPhone;
    }

    /**
     * A null phone removes the key, so init later yields "" while this instance keeps null.
     */
    public void setLoginPhone(Context context,String loginPhone) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.loginPhone = loginPhone;
        edit.putString("loginPhone",loginPhone);
        edit.apply();
    }


    public String getShopLogoUrl() {

        return shopLogoUrl;
    }

    /**
     * Unlike most setters, null becomes "" before both the field and the file are written, so the
     * getter returns "" in this run too.
     */
    public void setShopLogoUrl(Context context, String shopLogoUrl) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        if(shopLogoUrl == null) {
            shopLogoUrl = "";
        }
        this.shopLogoUrl = shopLogoUrl;
        edit.putString("shopLogoUrl",shopLogoUrl);
        edit.apply();
    }

    /**
     * Returns the same object held since init or the last setShopDataBean. Changes a caller makes
     * to it reach the file only when setShopDataBean is called again.
     */
    public ShopDataBean getShopDataBean() {
        return shopDataBean;
    }

    public void setShopDataBean(Context context,ShopDataBean shopDataBean) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.shopDataBean = shopDataBean;
        // Null is stored as "", which init treats as unset, so after reloading getShopDataBean
        // returns null again.
        if(shopDataBean == null) {
            edit.putString("shopDataBean","");
        }else {
            edit.putString("shopDataBean",new Gson().toJson(shopDataBean));
        }
        edit.commit();
    }

    public LoginBase getLoginBase() {
        return loginBase;
    }

    /**
     * Null is saved as "", so init leaves loginBase null. Otherwise Gson serializes the object's
     * fields, and init later builds a new LoginBase from that JSON.
     */
    public void setLoginBase(Context context, LoginBase loginBase) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.loginBase = loginBase;
        if(loginBase == null) {
            edit.putString("loginBase","");
        }else {
            edit.putString("loginBase",new Gson().toJson(loginBase));
        }
        edit.commit();
    }

    public String getGrouponGoodsBeanJson() {
        return grouponGoodsBeanJson;
    }

    public void setGrouponGoodsBeanJson(Context context, String grouponGoodsBeanJson) {

        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.grouponGoodsBeanJson = grouponGoodsBeanJson;
        // The field may hold null while disk holds "". After init the getter returns "".
        if(grouponGoodsBeanJson == null) {
            edit.putString("grouponGoodsBeanJson","");
        }else {
            edit.putString("grouponGoodsBeanJson",grouponGoodsBeanJson);
        }
        edit.commit();
    }

    public String getCategoryListBeanJson() {
        return categoryListBeanJson;
    }

    /**
     * Null is handled as for the groupon entry: the file gets "" while the field keeps null until
     * the next init.
     */
    public void setCategoryListBeanJson(Context context,String categoryListBeanJson) {
        SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= preferences.edit();
        this.categoryListBeanJson = categoryListBeanJson;
        if(categoryListBeanJson == null) {
            edit.putString("categoryListBeanJson","");
        }else {
            edit.putString("categoryListBeanJson",categoryListBeanJson);
        }
        edit.commit();
    }
}
