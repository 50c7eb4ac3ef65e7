/*
 * A serializable data holder for one exception task. It keeps scalar price, weight and identity
 * fields together with a list of ExceptionTaskDetailVO entries, each exposed through a plain
 * getter and setter. The only logic is in the constructor, which stamps a taskId from the clock,
 * and in a toString that prints a subset of the fields.
 */
package com.mitator.recognition.online.upload.bean;

import com.mitator.fresh.data.collector.client.sdk.vo.ExceptionTaskDetailVO;
import com.mitator.recognition.bean.SFBaseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * For Java serialization to succeed, everything reachable from these fields must also be
 * serializable, and that includes the elements of taskDetailVOList and the state inherited from
 * SFBaseEntity.
 */
public class ExceptionTaskBean extends SFBaseEntity implements Serializable {

    /**
     * The numeric fields are boxed Longs, so they stay null until set, and unboxing an unset one
     * throws a NullPointerException.
     */
    private Long amount;
    private String commType;
    private String group;
    private String name;
    private String operator;
    private String operatorName;
    private Long originalPrice;
    private String plu;
    private String posNo;
    private Long price;
    private String priceUnit;
    private Long recordTime;
    private String requestId;
    private String serialNumber;
    /**
     * The setter and getter pass this list by reference with no copy, so a caller that changes the
     * list afterwards also changes this bean.
     */
    private List<ExceptionTaskDetailVO> taskDetailVOList;
    private Long weight;
    /**
     * The taskId is a primitive that is set only in the constructor and has no getter or setter
     * here, so it cannot be null and keeps its creation value.
     */
    private long taskId;

    public ExceptionTaskBean() {
        // The value is the current time in milliseconds, so two beans created within the same
        // millisecond receive the same taskId.
        taskId=System.currentTimeMillis();
    }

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

    @Override
    public String toString() {
        // The output uses the label "id" for requestId and prints only eight fields. It leaves out
        // commType, group, operator, operatorName, posNo, recordTime, serialNumber, the detail
        // list and taskId.
        return "ExBean{" +
                "id='" + requestId + '\'' +
                ", plu='" + plu + '\'' +
                ", name='" + name + '\'' +
                ", amount=" + amount +
                ", weight=" + weight +
                ", price=" + price +
                ", originalPrice=" + originalPrice +
                ", priceUnit='" + priceUnit + '\'' +
                '}';
    }
}
