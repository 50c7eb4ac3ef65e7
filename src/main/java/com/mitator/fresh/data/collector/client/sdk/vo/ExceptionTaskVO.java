/*
 * Request body for the exceptional-task upload: one settlement record with item, price, operator
 * and time fields, plus a list of ExceptionTaskDetailVO entries. It inherits the device and store
 * identity fields from FreshSyncBaseEntity, so one instance carries both who sent it and what was
 * recorded. Apart from the list, every field is a simple value read and written through plain
 * getters and setters, with no checks or defaults.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing an instance includes the inherited base fields, such as productNo, deviceNo and
 * storeNo, next to the fields declared here.
 */
public class ExceptionTaskVO extends FreshSyncBaseEntity implements Serializable {

    private Long amount;
    /**
     * 传输数据规则
     */
    public String commType;
    /**
     * commType and group are public, unlike the other fields, so direct field access and the
     * getters and setters read and write the same value.
     */
    public String group;

    private String name;
    private String operator;
    private String operatorName;
    /**
     * originalPrice, price, amount and weight are boxed Long, so each stays null until a caller
     * sets it; the code states no unit for them.
     */
    private Long originalPrice;
    private String plu;
    private String posNo;
    private Long price;
    private String priceUnit;
    /**
     * 毫秒时间戳
     */
    private Long recordTime;

    /**
     * requestId and serialNumber are copied as given, and nothing here checks them for format or
     * uniqueness.
     */
    private String requestId;
    private String serialNumber;
    /**
     * Held by reference: the setter stores the caller's list and the getter returns that same
     * object, so later changes to the list still show in the request body.
     */
    private List<ExceptionTaskDetailVO> taskDetailVOList;
    private Long weight;

    public Long getAmount() {
        return amount;
    }

    public String getCommType() {
        return commType;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public Long getOriginalPrice() {
        return originalPrice;
    }

    public String getPlu() {
        return plu;
    }

    public String getPosNo() {
        return posNo;
    }

    public Long getPrice() {
        return price;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public Long getRecordTime() {
        return recordTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<ExceptionTaskDetailVO> getTaskDetailVOList() {
        return taskDetailVOList;
    }

    public Long getWeight() {
        return weight;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public void setCommType(String commType) {
        this.commType = commType;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setOriginalPrice(Long originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public void setPosNo(String posNo) {
        this.posNo = posNo;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public void setRecordTime(Long recordTime) {
        this.recordTime = recordTime;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTaskDetailVOList(List<ExceptionTaskDetailVO> taskDetailVOList) {
        this.taskDetailVOList = taskDetailVOList;
    }

    public void setWeight(Long weight) {
        this.weight = weight;
    }
}
