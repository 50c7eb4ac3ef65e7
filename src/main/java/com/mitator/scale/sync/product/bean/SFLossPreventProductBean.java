/*
 * Carries one checked product's data between the settlement code and the loss-prevention checks.
 * Apart from getters and setters, its only logic turns fen into yuan and formats the result with
 * two decimals.
 */
package com.mitator.scale.sync.product.bean;

import java.util.Locale;

/**
 * A settled product, or one recognition result, checked by
 * SFLossPreventManager.collectLossPreventProducts. Prices are kept in fen and weights in grams;
 * the yuan values are derived from them.
 */
public class SFLossPreventProductBean {
    private long plu;
    private String name;
    /**
     * Recognition confidence as a fraction, 0..1.
     */
    private double matchScore;
    /**
     * Prices are doubles, so fractional fen are kept: 1234.5 fen reads back as 12.345 yuan.
     */
    private double unitPriceFen;
    private double originalUnitPriceFen;
    private double totalPriceFen;
    private double originalTotalPriceFen;
    private double netWeightG;
    private double tareWeightG;
    private boolean countProduct;
    private int pcsCount;
    private String priceUnitStr;

    public long getPlu() {
        return plu;
    }

    public void setPlu(long plu) {
        this.plu = plu;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMatchScore() {
        return matchScore;
    }

    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    public double getUnitPriceFen() {
        return unitPriceFen;
    }

    public void setUnitPriceFen(double unitPriceFen) {
        this.unitPriceFen = unitPriceFen;
    }

    /**
     * Dividing by 100.0 keeps the fraction, so 1299 fen gives 12.99 yuan and 5 fen gives 0.05.
     */
    public double getUnitPriceYuan() {
        return unitPriceFen / 100.0;
    }

    /**
     * Two decimals are always shown, so 1299 fen becomes "12.99" and 1200 fen becomes "12.00".
     */
    public String getUnitPriceYuanStr() {
        return yuanStr(getUnitPriceYuan());
    }

    /**
     * The unit the unit price is per, e.g. "kg" or "件".
     */
    public String getPriceUnitStr() {
        return priceUnitStr;
    }

    public void setPriceUnitStr(String priceUnitStr) {
        this.priceUnitStr = priceUnitStr;
    }

    /**
     * The unit price before any change at the scale; 0 when unknown.
     */
    public double getOriginalUnitPriceFen() {
        return originalUnitPriceFen;
    }

    public void setOriginalUnitPriceFen(double originalUnitPriceFen) {
        this.originalUnitPriceFen = originalUnitPriceFen;
    }

    public double getOriginalUnitPriceYuan() {
        return originalUnitPriceFen / 100.0;
    }

    /**
     * An unknown original price of 0 comes out as "0.00".
     */
    public String getOriginalUnitPriceYuanStr() {
        return yuanStr(getOriginalUnitPriceYuan());
    }

    public double getTotalPriceFen() {
        return totalPriceFen;
    }

    public void setTotalPriceFen(double totalPriceFen) {
        this.totalPriceFen = totalPriceFen;
    }

    public double getTotalPriceYuan() {
        return totalPriceFen / 100.0;
    }

    /**
     * The original total has a setter and a yuan getter but no fen getter, so it is read through
     * getOriginalTotalPriceYuan.
     */
    public void setOriginalTotalPriceFen(double originalTotalPriceFen) {
        this.originalTotalPriceFen = originalTotalPriceFen;
    }

    public double getOriginalTotalPriceYuan() {
        return originalTotalPriceFen / 100.0;
    }

    public double getNetWeightG() {
        return netWeightG;
    }

    public void setNetWeightG(double netWeightG) {
        this.netWeightG = netWeightG;
    }

    public double getTareWeightG() {
        return tareWeightG;
    }

    public void setTareWeightG(double tareWeightG) {
        this.tareWeightG = tareWeightG;
    }

    public boolean isCountProduct() {
        return countProduct;
    }

    public void setCountProduct(boolean countProduct) {
        this.countProduct = countProduct;
    }

    public int getPcsCount() {
        return pcsCount;
    }

    public void setPcsCount(int pcsCount) {
        this.pcsCount = pcsCount;
    }

    /**
     * Locale.US fixes the dot as the decimal separator, so a device set to a comma locale still
     * gets "12.99" and not "12,99".
     */
    private static String yuanStr(double yuan) {
        return String.format(Locale.US, "%.2f", yuan);
    }

    @Override
    public String toString() {
        // The unit string, piece count and original total are left out of this text, so logs built
        // from it do not show them.
        return "SFLossPreventProductBean{plu=" + plu + ", name=" + name + ", matchScore=" + matchScore
                + ", unitPriceFen=" + unitPriceFen + ", originalUnitPriceFen=" + originalUnitPriceFen
                + ", totalPriceFen=" + totalPriceFen + ", netWeightG=" + netWeightG
                + ", tareWeightG=" + tareWeightG + ", countProduct=" + countProduct + "}";
    }
}
