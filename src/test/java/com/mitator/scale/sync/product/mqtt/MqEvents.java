/*
 * Stands in for the host app: it records every SDK callback as a string in calls and lets a test
 * wait for one to appear. listenTo registers this object with each MqttManager setter, while the
 * service listener (onConnectSuccess and onConnectError) comes in through init, where tests pass
 * the same object. await polls the calls list and runs the Robolectric main looper between polls,
 * so callbacks posted to the main thread get delivered while the test waits. count and await match
 * whole strings, so a test waits for an exact method and argument such as
 * "onResetPassword:654321". Because entries are never removed, counts are totals since this object
 * was created. That is why a test that has already seen one connect waits for a count of 2 to see
 * the reconnect.
 */
package com.mitator.scale.sync.product.mqtt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mitator.saas.fresh.domain.commodity.CommodityResp;
import com.mitator.saas.fresh.response.ProductLossConfig;
import com.mitator.scale.sync.product.listener.SFMqProductPreventConfigListener;
import com.mitator.scale.sync.product.listener.SFMqProductSyncListener;
import com.mitator.scale.sync.product.listener.SFMqResetPasswordListener;
import com.mitator.scale.sync.product.listener.SFMqServiceListener;
import com.mitator.scale.sync.product.listener.SFMqUpdateFeaturesListener;
import com.mitator.scale.sync.product.listener.SFMqUpdateImageFeaturesListener;
import com.mitator.scale.sync.product.listener.SFMqUpdateLabelsListener;
import com.mitator.scale.sync.product.listener.SFMqUpdateLicenseListener;
import com.mitator.scale.sync.product.listener.SFMqUpdatePropertiesListener;
import com.mitator.scale.sync.product.listener.SFMqUpdateVersionListener;
import com.mitator.scale.sync.product.listener.SFMqUploadFileListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's side: one listener for every MqttManager setter, writing down each call as
 * "method:argument".
 */
public class MqEvents implements SFMqServiceListener, SFMqProductSyncListener, SFMqUploadFileListener,
        SFMqResetPasswordListener, SFMqUpdateVersionListener, SFMqUpdateFeaturesListener,
        SFMqUpdateImageFeaturesListener, SFMqUpdateLabelsListener, SFMqUpdatePropertiesListener,
        SFMqProductPreventConfigListener, SFMqUpdateLicenseListener {

    /**
     * Callbacks are written from SDK threads while the test thread reads, so a copy-on-write list
     * lets readers iterate without locking.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Holds the most recent config passed to onConfigUpdated.
     */
    public volatile ProductLossConfig config;

    public void listenTo(MqttManager manager) {
        manager.setProductSyncListener(this);
        manager.setUploadFileListener(this);
        manager.setResetPasswordListener(this);
        manager.setUpdateVersionListener(this);
        manager.setUpdateFeaturesListener(this);
        manager.setUpdateImageFeaturesListener(this);
        manager.setUpdateLabelsListener(this);
        manager.setUpdatePropertiesListener(this);
        manager.setProductPreventConfigListener(this);
        manager.setUpdateLicenseListener(this);
    }

    public long count(String call) {
        // Counts exact matches only, not prefixes.
        return calls.stream().filter(call::equals).count();
    }

    /**
     * Waits for a call, running the main looper meanwhile (the Paho service reports there).
     */
    public void await(String call, int times) throws InterruptedException {
        // Each wait has a 20-second limit.
        long end = System.currentTimeMillis() + 20000;
        while (count(call) < times) {
            // Runs the main-thread work queued under Robolectric, which is where the service's
            // reports are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // The failure message lists every call seen so far, to show what arrived instead.
            if (System.currentTimeMillis() > end) fail("no " + call + " x" + times + " in " + calls);
            Thread.sleep(20);
        }
    }

    public void await(String call) throws InterruptedException {
        await(call, 1);
    }

    @Override public void onConnectSuccess() { calls.add("onConnectSuccess"); }
    @Override public void onConnectError(Throwable throwable) { calls.add("onConnectError:" + throwable); }
    @Override public void onProductUploadSuccess() { calls.add("onProductUploadSuccess"); }
    @Override public void onProductUploadError(Throwable throwable) { calls.add("onProductUploadError:" + throwable); }

    @Override
    public void onProductReceived(List<CommodityResp> products) {
        List<String> plus = new ArrayList<>();
        // Each product is written as plu=name, so an empty list gives "[]" and one apple gives
        // "[1001=apple]".
        for (CommodityResp product : products) plus.add(product.getPlu() + "=" + product.getName());
        calls.add("onProductReceived:" + plus);
    }

    @Override public void onProductReceivedError(Throwable throwable) { calls.add("onProductReceivedError:" + throwable); }
    @Override public void onRequestUpload() { calls.add("onRequestUpload"); }
    @Override public void onResetPassword(String password) { calls.add("onResetPassword:" + password); }
    @Override public void onUpdateVersion(String message) { calls.add("onUpdateVersion:" + message); }
    @Override public void onUpdateFeatures(String message) { calls.add("onUpdateFeatures:" + message); }
    @Override public void onSynFeatureProducts(String message) { calls.add("onSynFeatureProducts:" + message); }
    @Override public void onUploadFeatureProducts(String message) { calls.add("onUploadFeatureProducts:" + message); }
    @Override public void onUpdateFeatureProducts(String message) { calls.add("onUpdateFeatureProducts:" + message); }
    @Override public void onUpdateLabels(String message) { calls.add("onUpdateLabels:" + message); }
    @Override public void onUpdateProperties(String message) { calls.add("onUpdateProperties:" + message); }
    @Override public void onDownLoadProperties(String message) { calls.add("onDownLoadProperties:" + message); }
    @Override public void onUpdateLicense(String message) { calls.add("onUpdateLicense:" + message); }

    @Override
    public void onConfigUpdated(ProductLossConfig config) {
        // The config is stored before the call is recorded, so once await sees "onConfigUpdated"
        // the field already holds that config.
        this.config = config;
        calls.add("onConfigUpdated");
    }

    @Override public void onConfigFailed(String message) { calls.add("onConfigFailed:" + message); }
}
