/*
 * Describes one recognition task from the client, with timing, price, operator and client context.
 * Lombok generates the plain accessors. The recognition result and the ground truth are kept as
 * JSON strings. Passing a GroundTruth object parses the stored result and fills the top1, top5,
 * topK and total counters, so the result must be set before the ground truth.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import com.alibaba.fastjson.JSON;
import com.mitator.saas.fresh.domain.enumeration.FreshTaskFeedbackType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FreshTaskVM extends AbstractVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    private String imageId;
    private String imagePath;
    /**
     * JSON text of an EvalResult. The object setter serializes it with fastjson, while the String
     * setter stores the text unchanged.
     */
    private String evalResult;
    private String groundTruth;

    /**
     * top1 and top5 are 0 or 1 flags, topK is the zero-based candidate index or -1, and total is 1
     * per task; only setGroundTruth(GroundTruth) writes them.
     */
    private Integer top1;
    private Integer top5;
    private Integer topK;
    private Integer candidateCount;
    private Integer total;

    private Long aiBegin;
    private Long aiEnd;
    private Long clickingTakesTime;

    private String name;
    private String code;
    private String plu;
    private BigDecimal originalPrice;
    private BigDecimal price;
    private BigDecimal weight;
    private BigDecimal amount;
    private String priceUnit;
    private String operatorNo;
    private String operation;
    private FreshTaskFeedbackType feedbackType;

    private Long productNo;
    private String productVersion;
    private String deviceNo;
    private String licenseNo;
    private String storeNo;

    private String clientMerchantId;
    private String clientStoreId;
    private String clientStoreName;
    private String clientProductType;
    private String clientPosNo;
    private String clientDeviceType;
    private String clientIp;

    @Getter
    @Setter
    public static class EvalProduct implements Serializable {
        private String code;
        /**
         * A primitive double, so it reads as 0.0 when the JSON has no confidence value.
         */
        private double confidence;
        private String name;
        private String plu;
    }

    @Getter
    @Setter
    public static class EvalResult implements Serializable {
        private List<EvalProduct> candidates;
    }

    public void setEvalResult(EvalResult evalResult) {
        this.evalResult = JSON.toJSONString(evalResult);
    }

    public void setEvalResult(String evalResult) {
        this.evalResult = evalResult;
    }

    @Getter
    @Setter
    public static class GroundTruth implements Serializable {
        private String code;
        private String name;
        private String plu;
        private String requestId;
    }

    // Ranks the ground truth among the stored candidates; topK stays -1 when it is not among them.
    public void setGroundTruth(GroundTruth groundTruth) {
        // This is a precondition: setEvalResult must run first, or this call throws and no
        // counters change.
        if (evalResult == null)
            throw new IllegalStateException("evalResult should not be null");
        // The parsed result or its candidate list may be null, and the loop condition checks both
        // before indexing, leaving topK at -1.
        EvalResult result = JSON.parseObject(evalResult, EvalResult.class);
        // All four counters are reset on every call, so ranking again against a new ground truth
        // never keeps flags from an earlier one.
        total = 1;
        top1 = 0;
        top5 = 0;
        topK = -1;

        // Example: candidate plus A, B, C with truth B gives topK 1, top1 0 and top5 1, while a
        // match at index 6 gives topK 6 and top5 0.
        for (int i = 0; result != null && result.getCandidates() != null && i < result.getCandidates().size(); i++) {
            EvalProduct cand = result.getCandidates().get(i);
            // The comparison calls equals on the ground truth's plu, so a null plu or a null
            // groundTruth throws NullPointerException when there is at least one candidate; a
            // candidate with a null plu simply does not match.
            if (groundTruth.getPlu().equals(cand.getPlu())) {
                topK = i;
                if (i == 0) {
                    top1 = 1;
                    top5 = 1;
                } else if (i < 5) {
                    top5 = 1;
                }
                // Only the first matching candidate counts, so with duplicate plus the lowest
                // index wins.
                break;
            }
        }

        // The JSON is stored after ranking, whereas the String setter below stores text without
        // touching any counter.
        this.groundTruth = JSON.toJSONString(groundTruth);
    }

    public void setGroundTruth(String groundTruth) {
        this.groundTruth = groundTruth;
    }

}
