/*
 * A serializable holder for one upload task record. It covers prices, weight, operator and image
 * references, audit fields prefixed "end", ranking counts (top1, top5, topK, total) and
 * FreshTaskVM evaluation and ground-truth objects. Most members are plain accessors. The one piece
 * of logic is a static helper that turns an int feedback code into a FreshTaskFeedbackType. The
 * setter stores only an enum value, so callers holding an int code must pass it through that
 * helper before calling setFeedbackType.
 */
package com.mitator.recognition.online.upload.bean;

import com.mitator.fresh.data.collector.client.sdk.vo.FreshTaskVM;
import com.mitator.recognition.bean.SFBaseEntity;
import com.mitator.saas.fresh.domain.enumeration.FreshTaskFeedbackType;

import java.io.Serializable;

/**
 * Each field is a boxed or reference type with no default, so a freshly built bean reports null
 * for everything it inherits nothing for.
 */
public class UploadTaskBean extends SFBaseEntity implements Serializable {

    /**
     * The monetary and weight values are Doubles here, whereas ExceptionTaskBean holds its
     * matching fields as Longs, so moving data between the two beans requires a conversion.
     */
    private Double amount;
    private Integer candidateCount;
    private Long clickingTakesTime;
    private String code;
    private String endCreatedBy;
    private Long endCreatedDate;
    private String endLastModifiedBy;
    private Long endLastModifiedDate;
    /**
     * The evaluation result and ground truth are FreshTaskVM nested types. The setters keep the
     * passed objects by reference.
     */
    private FreshTaskVM.EvalResult evalResult;
    private FreshTaskFeedbackType feedbackType;
    private FreshTaskVM.GroundTruth groundTruth;
    /**
     * The path and the id are separate strings that nothing here keeps in step, so setting one
     * leaves the other unchanged.
     */
    private String imagePath;
    private String imageId;
    private String name;
    private String operatorId;
    private String operatorNo;
    private Double originalPrice;
    private String plu;
    private Double price;
    private String priceUnit;

    private String requestId;
    /**
     * These ranking counters are boxed Integers, so callers must check for null before doing
     * arithmetic with them.
     */
    private Integer top1;
    private Integer top5;
    private Integer topK;
    private Integer total;
    private Double weight;

    /**
     * The int is matched against the ordinals of three enum constants. Because ordinals are
     * distinct, at most one branch can match. The mapping therefore depends on the declaration
     * order in FreshTaskFeedbackType, and reordering its constants changes which int yields which
     * constant.
     */
    public static FreshTaskFeedbackType convertToFreshTaskFeedbackType(int feedbackType) {
        // For example, passing FreshTaskFeedbackType.SEARCH.ordinal() fails the FIRST and
        // RECOGNIZE checks and returns SEARCH.
        if (feedbackType == FreshTaskFeedbackType.FIRST.ordinal()) {
            return FreshTaskFeedbackType.FIRST;
        } else if (feedbackType == FreshTaskFeedbackType.RECOGNIZE.ordinal()) {
            return FreshTaskFeedbackType.RECOGNIZE;
        } else if (feedbackType == FreshTaskFeedbackType.SEARCH.ordinal()) {
            return FreshTaskFeedbackType.SEARCH;
        } else {
            // Any value that matches none of the three ordinals lands here and becomes RECOGNIZE.
            // That includes -1, which can never be an ordinal, and the ordinal of any other
            // constant in the enum.
            return FreshTaskFeedbackType.RECOGNIZE;

        }
    }

    public Double getAmount() {
        return amount;
    }

    public Integer getCandidateCount() {
        return candidateCount;
    }

    public Long getClickingTakesTime() {
        return clickingTakesTime;
    }

    public String getCode() {
        return code;
    }

    public String getEndCreatedBy() {
        return endCreatedBy;
    }

    public Long getEndCreatedDate() {
        return endCreatedDate;
    }

    public String getEndLastModifiedBy() {
        return endLastModifiedBy;
    }

    public Long getEndLastModifiedDate() {
        return endLastModifiedDate;
    }

    public FreshTaskVM.EvalResult getEvalResult() {
        return evalResult;
    }

    /**
     * The getter returns exactly what was stored, which may be null, because no conversion or
     * default is applied on read.
     */
    public FreshTaskFeedbackType getFeedbackType() {
        return feedbackType;
    }

    public FreshTaskVM.GroundTruth getGroundTruth() {
        return groundTruth;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getName() {
        return name;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public String getPlu() {
        return plu;
    }

    public Double getPrice() {
        return price;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public String getRequestId() {
        return requestId;
    }

    public Integer getTop1() {
        return top1;
    }

    public Integer getTop5() {
        return top5;
    }

    public Integer getTopK() {
        return topK;
    }

    public Integer getTotal() {
        return total;
    }

    /**
     * The weight may be null if it was never set.
     */
    public Double getWeight() {
        return weight;
    }


    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setCandidateCount(Integer candidateCount) {
        this.candidateCount = candidateCount;
    }

    public void setClickingTakesTime(Long clickingTakesTime) {
        this.clickingTakesTime = clickingTakesTime;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEndCreatedBy(String endCreatedBy) {
        this.endCreatedBy = endCreatedBy;
    }

    public void setEndCreatedDate(Long endCreatedDate) {
        this.endCreatedDate = endCreatedDate;
    }

    public void setEndLastModifiedBy(String endLastModifiedBy) {
        this.endLastModifiedBy = endLastModifiedBy;
    }

    public void setEndLastModifiedDate(Long endLastModifiedDate) {
        this.endLastModifiedDate = endLastModifiedDate;
    }

    public void setEvalResult(FreshTaskVM.EvalResult evalResult) {
        this.evalResult = evalResult;
    }

    /**
     * The value is stored as given without validation, so null is accepted.
     */
    public void setFeedbackType(FreshTaskFeedbackType feedbackType) {
        this.feedbackType = feedbackType;
    }

    public void setGroundTruth(FreshTaskVM.GroundTruth groundTruth) {
        this.groundTruth = groundTruth;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setOriginalPrice(Double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTop1(Integer top1) {
        this.top1 = top1;
    }

    public void setTop5(Integer top5) {
        this.top5 = top5;
    }

    public void setTopK(Integer topK) {
        this.topK = topK;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

}
