/*
 * Process-wide MQTT settings kept in mutable static strings: the connect token, the client id and
 * three subscription topic filters, all empty until MqttManager.configureTopics fills them from
 * the service config. TopicOperation holds the fixed operation names that
 * MqttManager.messageArrived compares with the last segment of each incoming topic.
 */
package com.mitator.scale.sync.product.mqtt;

import java.io.Serializable;

public class MQTTApi {
    /**
     * Used as the connect password in MqttManager.createClient.
     */
    public static String mqttToken = "";
    public static String clientId = "";

    public static class SubTopic implements Serializable {

        public static String UpdateProduct = "";//商品更新
        public static String LicenseOperation = "";//license操作
        public static String StoreOperation = "";//门店操作

        public SubTopic() {
        }
    }

    /**
     * Matching uses equals, so it is case-sensitive; for example "AI/SCALE/L9/uploadlog" ends in
     * "uploadlog" and selects UploadLog.
     */
    public static class TopicOperation implements Serializable {

        public static String UploadLog = "uploadlog";//上传日志

        public static String ProductConfig = "productConfig";//获取防损配置
        public static String unBind = "unBind";//解绑秤 通知

        //商品管理相关
        public static String UserPassword = "resetPassword";//重置管理员密码
        public static String UpdateVersion = "upgradeversion";//更新版本

        //智能学习相关
        public static String SyncFeatures = "syncFeatures";//同步学习数据

        //图片识别
        public static String synLabel = "synLabel";//需要上传线上标签
        public static String synProperties = "synProperties";//上传标准配置
        public static String updateProperties = "updateProperties";//更新标准配置
        public static String synFeatureProducts = "synFeatureProducts";//通知回传商品显示
        public static String uploadFeatureProducts = "uploadFeatureProducts";//上传学习图片
        public static String updateFeatureProducts = "updateFeatureProducts";//更新学习图片
    }

    public MQTTApi() {
    }
}
