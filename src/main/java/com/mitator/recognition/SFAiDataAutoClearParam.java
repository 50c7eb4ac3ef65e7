package com.mitator.recognition;

/**
 * How much learned data the expired-data clean-up keeps: the number of product codes that are never
 * removed, and the age in days after which a code's features may go.
 */
public class SFAiDataAutoClearParam {
    private int productReservedCount = 100;
    private int featureReservedDay = 30;

    public int getProductReservedCount() {
        return productReservedCount;
    }

    public int getFeatureReservedDay() {
        return featureReservedDay;
    }

    @Override
    public String toString() {
        return "SFAiDataAutoClearParam{productReservedCount=" + productReservedCount
                + ", featureReservedDay=" + featureReservedDay + "}";
    }
}
