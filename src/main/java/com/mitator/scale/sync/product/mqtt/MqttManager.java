/*
 * Runs one MQTT session through the Paho Android client, turns incoming messages into listener
 * callbacks, and pulls or pushes product data through the SaaS client on background threads. init
 * stores the config, builds the SaaS client, writes the token and topic filters into MQTTApi's
 * static fields, creates the client and starts an asynchronous connect. connectListener then
 * subscribes, optionally fetches products and the loss-prevention config, and reports success.
 * Paho's own reconnects rerun that step through connectComplete, and connectionLost calls connect
 * unless release has set the released flag. fetchProduct reads serviceConfig and saasClient
 * without creating them, so init must come first.
 */
package com.mitator.scale.sync.product.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.mitator.saas.fresh.config.FreshSaasClientConfig;
import com.mitator.saas.fresh.domain.commodity.CommodityReq;
import com.mitator.saas.fresh.domain.commodity.CommodityResp;
import com.mitator.saas.fresh.sdk.FreshSaasClient;
import com.mitator.saas.fresh.sdk.FreshSaasSettingsConfig;
import com.mitator.scale.sync.product.SFMqErrorCode;
import com.mitator.scale.sync.product.SFMqServiceConfig;
import com.mitator.scale.sync.product.SFProductSyncConfig;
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
import com.mitator.scale.sync.product.log.SyncLogger;

import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttManager {

    /**
     * Guards the lazy creation of instance in getInstance so that two threads cannot build two
     * managers.
     */
    private static final Object instanceLock = new Object();
    private static MqttManager instance;

    private Context context;
    /**
     * Private "mqtt" preferences file; in this class it holds only the last product fetch time
     * under "sp_mq_fet_pd_t".
     */
    private final SharedPreferences preferences;

    /**
     * Package-private so that ProductLossConfigFetcher can read it and create it through
     * initSaasClient; once set, it is never replaced.
     */
    FreshSaasClient saasClient;
    /**
     * ProductLossConfigFetcher writes the fetched loss-prevention config into this object as JSON.
     */
    FreshSaasSettingsConfig saasSettingsConfig;

    /**
     * Set by init or setServiceConfig; connect, message handling and both fetch paths read it
     * without a null check.
     */
    SFMqServiceConfig serviceConfig;

    private MqttAndroidClient mqttClient;
    private MqttConnectOptions connectOptions;

    /**
     * In seconds, as Paho's setConnectionTimeout expects; the keep-alive below is also in seconds,
     * so 3600 means one hour between pings on an idle link.
     */
    private int connectionTimeout = 30;//连接超时
    private int keepAliveInterval = 3600;

    /**
     * true after release and false again after init; connectionLost reconnects only while it is
     * false.
     */
    private boolean released;//是否终止业务

    //监听接口
    private SFMqServiceListener serviceListener;
    private SFMqProductSyncListener productSyncListener;
    private SFMqUploadFileListener uploadFileListener;
    private SFMqResetPasswordListener resetPasswordListener;
    private SFMqUpdateVersionListener updateVersionListener;
    private SFMqUpdateFeaturesListener updateFeaturesListener;

    private SFMqUpdateImageFeaturesListener updateImageFeaturesListener;
    private SFMqUpdateLabelsListener updateLabelsListener;
    private SFMqUpdatePropertiesListener updatePropertiesListener;

    /**
     * Package-private because ProductLossConfigFetcher calls it directly.
     */
    SFMqProductPreventConfigListener productPreventConfigListener;
    private SFMqUpdateLicenseListener updateLicenseListener;

    private MqttManager(Context context) {
        // Keeping the application context lets the singleton outlive any Activity that passed its
        // own context.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("mqtt", Context.MODE_PRIVATE);
        saasSettingsConfig = FreshSaasSettingsConfig.getInstance(this.context);
    }

    /**
     * Returns SUCCESS without touching the stored config or listener when a client is already
     * connected. SUCCESS on the normal path means only that a connect was started; its outcome
     * arrives later through connectListener or onConnectError. Any exception in the setup steps is
     * sent to the new listener and returned as INIT_FAILED carrying the exception message.
     */
    public SFMqErrorCode init(SFMqServiceConfig config, SFMqServiceListener listener) {
        try {
            SyncLogger.log("mqtt manager init start");
            //如果已经初始化
            if (mqttClient != null && mqttClient.isConnected()) {
                SyncLogger.log("mqtt manager init already init");
                return SFMqErrorCode.SUCCESS;
            }

            //参数校验
            if (config == null || config.isParamInvalid()) {
                SyncLogger.log("mqtt manager init, param invalid:" + config);
                return SFMqErrorCode.PARAM_ERROR;
            }

            // Stored before the setup calls, because initSaasClient and configureTopics both read
            // serviceConfig.
            this.serviceConfig = config;
            this.serviceListener = listener;
            // Clears a flag left by an earlier release; otherwise a later connection loss would
            // not reconnect.
            released = false;

            //初始化
            initSaasClient();
            configureTopics();
            createClient();
            connect();

            SyncLogger.log("mqtt manager init finish, config:" + this.serviceConfig);
        } catch (Exception e) {
            SyncLogger.log("mqtt manager init exception:" + e.getMessage());

            if (serviceListener != null) {
                serviceListener.onConnectError(e);
            }

            return SFMqErrorCode.INIT_FAILED.setExtraMessage(e.getMessage());
        }

        return SFMqErrorCode.SUCCESS;
    }

    /**
     * Exceptions from disconnect are logged and swallowed; the client, the config and the
     * listeners stay in place, so a later init can reconnect with them.
     */
    public void release() {
        SyncLogger.log("mqtt manager release");
        try {
            // Set before disconnecting so that a connectionLost arriving after this point does not
            // start a new connect.
            released = true;
            if (mqttClient != null) {
                mqttClient.disconnect();
            }
        } catch (Throwable throwable) {
            SyncLogger.log("mqtt manager release exception:" + throwable.getMessage());
        }
    }

    /**
     * Package-private so that MqttReconnectTask can call it. The connect is asynchronous: a throw
     * from the call itself goes to onConnectError, and the real result comes through
     * connectListener.
     */
    final void connect() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            //网络不可用，3秒后重试
            new Handler().postDelayed(new MqttReconnectTask(this), 3000);

            SyncLogger.log("mqtt manager doClientConnection network unavailable");
            return;
        }

        if (mqttClient != null && !mqttClient.isConnected()) {
            try {
                mqttClient.connect(connectOptions, null, connectListener);
            } catch (Throwable throwable) {
                SyncLogger.log("mqtt manager doClientConnection exception:" + throwable.getMessage());

                if (serviceListener != null) {
                    serviceListener.onConnectError(throwable);
                }
            }
        } else {
            SyncLogger.log("mqtt manager doClientConnection already connected");
        }
    }

    /**
     * Runs on the thread that called init and waits for the token lookup. For example, store "S01"
     * and license "L9" give "stores/S01/commodity", "AI/SCALE/L9/#" and "AI/SCALE/S01/#", where
     * "#" matches every topic below that level.
     */
    private void configureTopics() {
        //token由license请求获取
        MQTTApi.mqttToken = saasClient.getMqttTokenByLicenseNo(serviceConfig.licenseNo);
        MQTTApi.clientId = serviceConfig.licenseNo;

        MQTTApi.SubTopic.UpdateProduct = "stores/" + serviceConfig.storeNo + "/commodity";//商品更新通知

        MQTTApi.SubTopic.LicenseOperation = "AI/SCALE/" + serviceConfig.licenseNo + "/#";//License操作
        MQTTApi.SubTopic.StoreOperation = "AI/SCALE/" + serviceConfig.storeNo + "/#";//门店操作
    }

    /**
     * The broker address comes from the system property "sf.mqtt.url" when it is set. A clean
     * session means the broker keeps no subscriptions across reconnects, which is why
     * connectComplete reruns onSuccess. A null token makes toCharArray throw, and init reports
     * that as INIT_FAILED.
     */
    private void createClient() {
        mqttClient = new MqttAndroidClient(context, System.getProperty("sf.mqtt.url", "wss://api.saas.example/mqtt"), MQTTApi.clientId);
        mqttClient.setCallback(mqttCallback);

        connectOptions = new MqttConnectOptions();
        connectOptions.setUserName("scale_user");
        connectOptions.setPassword(MQTTApi.mqttToken.toCharArray());
        connectOptions.setCleanSession(true);
        connectOptions.setConnectionTimeout(connectionTimeout);
        connectOptions.setKeepAliveInterval(keepAliveInterval);
        connectOptions.setAutomaticReconnect(true);
    }

    /**
     * onSuccess also runs from connectComplete with a null token after every automatic reconnect,
     * so it must remain repeatable.
     */
    private final IMqttActionListener connectListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            SFProductSyncConfig productSyncConfig = serviceConfig.productSyncConfig;

            SyncLogger.log("mqtt manager onSuccess, config:" + serviceConfig);

            //订阅商品上传
            try {
                // Each filter is subscribed in its own try block at QoS 2, so a failure on one is
                // logged and does not stop the others.
                mqttClient.subscribe(MQTTApi.SubTopic.UpdateProduct, 2);
            } catch (Exception e) {
                SyncLogger.log("mqtt manager onSuccess subscribe up prod exception:" + e.getMessage());
            }

            //订阅文件上传
            try {
                mqttClient.subscribe(MQTTApi.SubTopic.LicenseOperation, 2);
            } catch (Exception e) {
                SyncLogger.log("mqtt manager onSuccess subscribe up file exception:" + e.getMessage());
            }

            try {
                mqttClient.subscribe(MQTTApi.SubTopic.StoreOperation, 2);
            } catch (Exception e) {
                SyncLogger.log("mqtt manager onSuccess subscribe store op exception:" + e.getMessage());
            }

            // Clearing the flag stops the automatic reconnects, which rerun this method, from
            // pulling the full catalogue again. The flag lives in the config object, so a later
            // init that reuses the same config also skips the full pull.
            if (productSyncConfig.open && productSyncConfig.updateProductOnConnect) {
                fetchProduct(true);
                //只在首次连接时强制拉取全部商品
                productSyncConfig.updateProductOnConnect = false;
            }

            // The config is fetched again on every connect and reconnect, each time on a new
            // thread.
            if(serviceConfig.productLossPreventConfig.open) {
                new ProductLossConfigFetcher(MqttManager.this).start();
            }

            if (serviceListener != null) {
                serviceListener.onConnectSuccess();
            }
        }

        // Only reports the error; this listener starts no retry itself.
        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            SyncLogger.log("mqtt manager onFailure token:" + iMqttToken + ", exception:" + throwable);

            if (serviceListener != null) {
                serviceListener.onConnectError(throwable);
            }
        }
    };

    private final MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            SyncLogger.log("mqtt manager connectComplete b:" + reconnect);
            // reconnect is true when Paho reconnected by itself; the clean session dropped the
            // subscriptions, so they are made again as after connect.
            if (reconnect) {
                connectListener.onSuccess(null);
            }
        }

        // connect either waits for the network through its 3 s retry or starts a new connect if
        // the client is not connected.
        @Override
        public void connectionLost(Throwable throwable) {//断线重连
            SyncLogger.log("mqtt manager connectionLost 连接断开,重连:" + !released);
            if (!released) {
                connect();//重连
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            SyncLogger.log("mqtt manager deliveryComplete arg0:" + token);
        }

        // The payload is decoded with the platform default charset. The product topic is checked
        // first, so while product sync is open it never reaches the suffix dispatch. When sync is
        // closed, its last segment "commodity" matches none of the operation names, and the
        // message is ignored.
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            String receiveBody = new String(message.getPayload());
            //密码消息不输出明文
            String loggedBody = topic != null && topic.endsWith("/" + MQTTApi.TopicOperation.UserPassword)
                    ? "***" : receiveBody;
            SyncLogger.log("mqtt manager messageArrived topic:" + topic + ", receiveBody:" + loggedBody);

            //如果只是商品同步
            if (serviceConfig.productSyncConfig.open && MQTTApi.SubTopic.UpdateProduct.equals(topic)) {
                //本地更新产品，不需要去pull
                if (receiveBody.equals(serviceConfig.licenseNo)) {
                    return;
                }

                fetchProduct(false);
                return;
            }

            //按主题最后一段分发
            try {
                // For example "AI/SCALE/L9/synLabel" splits into four parts, and the suffix is
                // "synLabel". The same suffix gives the same handling whether it came through the
                // license filter or the store filter.
                String[] arr = topic.split("/");
                String suffix = arr[arr.length - 1];

                //上传日志
                if (suffix.equals(MQTTApi.TopicOperation.UploadLog)) {
                    // In every branch a message is dropped when the matching listener has not been
                    // set.
                    if (uploadFileListener != null) {
                        uploadFileListener.onRequestUpload();
                    }
                }
                //防损配置更新
                else if (suffix.equals(MQTTApi.TopicOperation.ProductConfig)) {
                    // Returning here ends the callback; the message is only logged.
                    if(!serviceConfig.productLossPreventConfig.open){
                        SyncLogger.log("loss prevent not open");
                        return;
                    }

                    // Any payload other than "prevent_loss" does nothing; the "scale_options"
                    // branch is empty.
                    if ("prevent_loss".equals(receiveBody)) {
                        new ProductLossConfigFetcher(MqttManager.this).start();
                    } else if ("scale_options".equals(receiveBody)) {
                        //暂不处理
                    }
                }
                //更新管理员密码
                else if (suffix.equals(MQTTApi.TopicOperation.UserPassword)) {
                    Log.e("获取到新密码", "***");
                    if (resetPasswordListener != null) {
                        resetPasswordListener.onResetPassword(receiveBody);
                    }
                }
                //更新版本
                else if (suffix.equals(MQTTApi.TopicOperation.UpdateVersion)) {
                    Log.e("更新版本", receiveBody);
                    if (updateVersionListener != null) {
                        updateVersionListener.onUpdateVersion(receiveBody);
                    }
                }
                //学习数据更新
                else if (suffix.equals(MQTTApi.TopicOperation.SyncFeatures)) {
                    Log.e("更新学习数据", receiveBody);
                    if (updateFeaturesListener != null) {
                        updateFeaturesListener.onUpdateFeatures(receiveBody);
                    }
                }
                //上传标签
                else if (suffix.equals(MQTTApi.TopicOperation.synLabel)) {
                    Log.e("需要上传标签", receiveBody);
                    if (updateLabelsListener != null) {
                        updateLabelsListener.onUpdateLabels(receiveBody);
                    }
                }
                //同步配置
                else if (suffix.equals(MQTTApi.TopicOperation.synProperties)) {
                    Log.e("需要上传配置项", receiveBody);
                    if (updatePropertiesListener != null) {
                        updatePropertiesListener.onUpdateProperties(receiveBody);
                    }
                }
                //下载配置
                else if (suffix.equals(MQTTApi.TopicOperation.updateProperties)) {
                    Log.e("需要更新配置项", receiveBody);
                    if (updatePropertiesListener != null) {
                        updatePropertiesListener.onDownLoadProperties(receiveBody);
                    }
                }
                //同步画面回传
                else if (suffix.equals(MQTTApi.TopicOperation.synFeatureProducts)) {
                    Log.e("需要通知回传商品显示", receiveBody);
                    if (updateImageFeaturesListener != null) {
                        updateImageFeaturesListener.onSynFeatureProducts(receiveBody);
                    }
                }
                //上传学习图片
                else if (suffix.equals(MQTTApi.TopicOperation.uploadFeatureProducts)) {
                    Log.e("需要上传学习图片", receiveBody);
                    if (updateImageFeaturesListener != null) {
                        updateImageFeaturesListener.onUploadFeatureProducts(receiveBody);
                    }
                }
                //更新学习图片
                else if (suffix.equals(MQTTApi.TopicOperation.updateFeatureProducts)) {
                    Log.e("需要更新学习图片", receiveBody);
                    if (updateImageFeaturesListener != null) {
                        updateImageFeaturesListener.onUpdateFeatureProducts(receiveBody);
                    }
                }
                // 解绑
                else if (suffix.equals(MQTTApi.TopicOperation.unBind)) {
                    Log.e("解绑通知", receiveBody);
                    if (updateLicenseListener != null) {
                        updateLicenseListener.onUpdateLicense(receiveBody);
                    }
                }
            } catch (Exception e) {
                SyncLogger.log("mqtt manager exception " + e.getMessage());
            }

        }
    };

    /**
     * Does nothing once a client exists. It reads serviceConfig.appAuth, so serviceConfig must be
     * set first. The server address comes from the system property "sf.saas.url" when it is set,
     * and the request timeout is 120 s.
     */
    final void initSaasClient() {
        if (saasClient != null) {
            return;
        }

        FreshSaasClientConfig config = new FreshSaasClientConfig();
        config.setServerUrl(System.getProperty("sf.saas.url", "https://api.saas.example"));
        config.setConnectTimeOutInSeconds(120);
        config.setAppAuth("Basic " + serviceConfig.appAuth);

        saasClient = FreshSaasClient.getInstance(config);
    }

    /**
     * Only the first caller's context is used; contexts passed in later calls are ignored.
     */
    public static MqttManager getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new MqttManager(context);
            }
        }

        return instance;
    }

    /**
     * Replaces the config only; the topics, token and client built by init stay as they are until
     * init runs again.
     */
    public void setServiceConfig(SFMqServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    /**
     * Never returns null: when nothing is set yet, it stores and returns a new default config.
     */
    public SFMqServiceConfig getServiceConfig() {
        if (serviceConfig == null) {
            this.serviceConfig = new SFMqServiceConfig();
        }

        return serviceConfig;
    }

    public void setServiceListener(SFMqServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public void setProductSyncListener(SFMqProductSyncListener productSyncListener) {
        this.productSyncListener = productSyncListener;
    }

    public void setUploadFileListener(SFMqUploadFileListener listener) {
        this.uploadFileListener = listener;
    }

    public void setResetPasswordListener(SFMqResetPasswordListener resetPasswordListener) {
        this.resetPasswordListener = resetPasswordListener;
    }

    public void setUpdateVersionListener(SFMqUpdateVersionListener updateVersionListener) {
        this.updateVersionListener = updateVersionListener;
    }

    public void setUpdateFeaturesListener(SFMqUpdateFeaturesListener updateFeaturesListener) {
        this.updateFeaturesListener = updateFeaturesListener;
    }

    public void setUpdateImageFeaturesListener(SFMqUpdateImageFeaturesListener updateImageFeaturesListener) {
        this.updateImageFeaturesListener = updateImageFeaturesListener;
    }

    public void setUpdateLabelsListener(SFMqUpdateLabelsListener updateLabelsListener) {
        this.updateLabelsListener = updateLabelsListener;
    }

    public void setUpdatePropertiesListener(SFMqUpdatePropertiesListener updatePropertiesListener) {
        this.updatePropertiesListener = updatePropertiesListener;
    }

    public void setUpdateLicenseListener(SFMqUpdateLicenseListener listener) {
        this.updateLicenseListener = listener;
    }

    public void setProductPreventConfigListener(SFMqProductPreventConfigListener listener) {
        this.productPreventConfigListener = listener;
    }

    /**
     * The SaaS client is created first, so that step needs serviceConfig. A null or empty list
     * gives PARAM_ERROR. Otherwise SUCCESS returns at once, and the upload result arrives later on
     * a background thread through productSyncListener.
     */
    public SFMqErrorCode uploadProduct(final List<CommodityReq> commodityReqList) {
        SyncLogger.log("mqtt manager uploadProduct client:" + saasClient + ", commodityReqList:" + (commodityReqList == null ? null : commodityReqList.size()));

        if (saasClient == null) {
            initSaasClient();
        }

        if (commodityReqList == null || commodityReqList.isEmpty()) {
            return SFMqErrorCode.PARAM_ERROR;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    saasClient.uploadProduct(commodityReqList);

                    if (productSyncListener != null) {
                        productSyncListener.onProductUploadSuccess();
                    }

                    SyncLogger.log("mqtt manager uploadProduct finish, size:" + commodityReqList.size());
                } catch (Throwable throwable) {
                    SyncLogger.log("mqtt manager upload product exception:" + throwable.getMessage());
                    if (productSyncListener != null) {
                        productSyncListener.onProductUploadError(throwable);
                    }
                }
            }
        }.start();

        return SFMqErrorCode.SUCCESS;
    }

    /**
     * With fetchAll, or when no time has been stored yet, the since-time is 0, which asks for
     * everything. For example, stored 1000 and request at 5000 fetches changes since 1000 and then
     * stores 5000.
     */
    public void fetchProduct(final boolean fetchAll) {
        //发起网络请求
        new Thread() {
            @Override
            public void run() {
                try {
                    String storeNo;
                    // An empty store number ends the thread quietly, with no listener callback.
                    if (TextUtils.isEmpty(storeNo = serviceConfig.storeNo)) {
                        SyncLogger.log("mqtt manager fetchProduct run storeNo empty:");
                        return;
                    }

                    long lastFetchTime = 0;
                    //缓存商品的同步时间戳
                    if (!fetchAll) lastFetchTime = preferences.getLong("sp_mq_fet_pd_t", 0L);

                    // Taken before the request, so changes made while it runs are fetched again.
                    long requestTime = System.currentTimeMillis();
                    //拉取商品
                    List<CommodityResp> commodityRespList = saasClient.fetchProduct(storeNo, lastFetchTime);

                    SyncLogger.log("fetch product fetchAll end size:" + (commodityRespList == null ? null : commodityRespList.size()) + ", fetchAll:" + fetchAll + ", listener:" + productSyncListener);
                    if (productSyncListener != null) {
                        productSyncListener.onProductReceived(commodityRespList);
                    }

                    //保存商品拉取的时间戳
                    preferences.edit().putLong("sp_mq_fet_pd_t", requestTime).apply();
                } catch (Throwable throwable) {
                    SyncLogger.log("mqtt manager fetch product exception:" + throwable.getMessage());
                    if (productSyncListener != null) {
                        productSyncListener.onProductReceivedError(throwable);
                    }
                }
            }
        }.start();
    }
}
