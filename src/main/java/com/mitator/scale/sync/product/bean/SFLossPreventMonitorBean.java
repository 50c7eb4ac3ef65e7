package com.mitator.scale.sync.product.bean;

/**
 * One row of the monitored-product list sent by SFLossPreventManager.uploadMonitorProducts.
 */
public class SFLossPreventMonitorBean {
    private String name;
    private long plu;
    private int status;
    private long unitPriceFen;
    private String priceUnitStr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPlu() {
        return plu;
    }

    public void setPlu(long plu) {
        this.plu = plu;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getUnitPriceFen() {
        return unitPriceFen;
    }

    public void setUnitPriceFen(long unitPriceFen) {
        this.unitPriceFen = unitPriceFen;
    }

    /**
     * The unit the price is per, e.g. "kg" or "件"; sent as "元/" + this.
     */
    public String getPriceUnitStr() {
        return priceUnitStr;
    }

    public void setPriceUnitStr(String priceUnitStr) {
        this.priceUnitStr = priceUnitStr;
    }
}
