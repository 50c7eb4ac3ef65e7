package com.mitator.scale.sync.product.lossprevent;

/**
 * The settlement a product is checked in: which operation the operator made at the scale (none,
 * a price change or a discount) and who made it; copied into the exception task.
 */
public class SFLossPreventParam {

    public enum OperationType {
        ModifyUnitPrice,
        ModifyTotalPrice,
        SingleDiscount,
        AllDiscount
    }

    private String requestId;
    /**
     * null when the product is settled without any operation.
     */
    private OperationType operationType;
    /**
     * The discount given, for the two discount operations.
     */
    private double operationValue;
    private String scaleNo;
    private String operator;
    private String operatorName;
    private String appVersion;
    private String productNo;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public double getOperationValue() {
        return operationValue;
    }

    public void setOperationValue(double operationValue) {
        this.operationValue = operationValue;
    }

    public String getScaleNo() {
        return scaleNo;
    }

    public void setScaleNo(String scaleNo) {
        this.scaleNo = scaleNo;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getProductNo() {
        return productNo;
    }

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    @Override
    public String toString() {
        return "SFLossPreventParam{requestId=" + requestId + ", operationType=" + operationType
                + ", operationValue=" + operationValue + ", scaleNo=" + scaleNo + ", operator=" + operator + "}";
    }
}
