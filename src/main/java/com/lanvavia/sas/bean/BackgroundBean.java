/*
 * Holds a reply with a code, a message, a time and a list of entries, each entry pairing a shop_id
 * with image and logo address strings. Every field is private behind plain getters and setters,
 * with no checks or conversion. Both classes implement Serializable, and the nested class needs
 * this because the list field holds its instances.
 */
package com.lanvavia.sas.bean;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so the default one is derived from the class shape, and adding
 * or removing fields changes it for any serialized copies.
 */
public class BackgroundBean implements Serializable {
    /**
     * code
     */
    private int code;
    /**
     * msg
     */
    private String msg;
    /**
     * time
     */
    private String time;
    /**
     * data
     */
    private List<DataBean> data;

    /**
     * Reads 0 if the field was never set.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The time is kept as a String, and nothing here parses it.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the stored list itself, which is null if it was never set.
     */
    public List<DataBean> getData() {
        return data;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getData.
     */
    public void setData(List<DataBean> data) {
        this.data = data;
    }



    /**
     * One entry holds an int id, a String shop_id, one image field and one logo field for each of
     * cd, hc, pc, sj, foh and crm, plus the logos hcny, sm and tag, which have no matching image
     * field.
     */
    public static class DataBean implements Serializable {
        /**
         * Unlike shop_id, id is an int, so it reads 0 rather than null when never set.
         */
        private int id;
        /**
         * shop_id
         */
        private String shop_id;
        /**
         * cdimage
         */
        private String cdimage;
        /**
         * hcimage
         */
        private String hcimage;
        /**
         * pcimage
         */
        private String pcimage;
        /**
         * sjimage
         */
        private String sjimage;
        /**
         * fohimage
         */
        private String fohimage;
        /**
         * crmimage
         */
        private String crmimage;
        /**
         * cdlogo
         */
        private String cdlogo;
        /**
         * hclogo
         */
        private String hclogo;
        /**
         * pclogo
         */
        private String pclogo;
        /**
         * sjlogo
         */
        private String sjlogo;
        /**
         * fohlogo
         */
        private String fohlogo;
        /**
         * crmlogo
         */
        private String crmlogo;
        /**
         * hcnylogo
         */
        private String hcnylogo;

        /**
         * smlogo
         */
        private String smlogo;

        /**
         * taglogo
         */
        private String taglogo;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Returns the stored String as it is, with no conversion to a number.
         */
        public String getShop_id() {
            return shop_id;
        }

        public void setShop_id(String shop_id) {
            this.shop_id = shop_id;
        }

        public String getCdimage() {
            return cdimage;
        }

        public void setCdimage(String cdimage) {
            this.cdimage = cdimage;
        }

        public String getHcimage() {
            return hcimage;
        }

        public void setHcimage(String hcimage) {
            this.hcimage = hcimage;
        }

        public String getPcimage() {
            return pcimage;
        }

        public void setPcimage(String pcimage) {
            this.pcimage = pcimage;
        }

        public String getSjimage() {
            return sjimage;
        }

        public void setSjimage(String sjimage) {
            this.sjimage = sjimage;
        }

        public String getFohimage() {
            return fohimage;
        }

        public void setFohimage(String fohimage) {
            this.fohimage = fohimage;
        }

        public String getCrmimage() {
            return crmimage;
        }

        public void setCrmimage(String crmimage) {
            this.crmimage = crmimage;
        }

        public String getCdlogo() {
            return cdlogo;
        }

        public void setCdlogo(String cdlogo) {
            this.cdlogo = cdlogo;
        }

        public String getHclogo() {
            return hclogo;
        }

        public void setHclogo(String hclogo) {
            this.hclogo = hclogo;
        }

        public String getPclogo() {
            return pclogo;
        }

        public void setPclogo(String pclogo) {
            this.pclogo = pclogo;
        }

        public String getSjlogo() {
            return sjlogo;
        }

        public void setSjlogo(String sjlogo) {
            this.sjlogo = sjlogo;
        }

        public String getFohlogo() {
            return fohlogo;
        }

        public void setFohlogo(String fohlogo) {
            this.fohlogo = fohlogo;
        }

        public String getCrmlogo() {
            return crmlogo;
        }

        public void setCrmlogo(String crmlogo) {
            this.crmlogo = crmlogo;
        }

        public String getHcnylogo() {
            return hcnylogo;
        }

        public void setHcnylogo(String hcnylogo) {
            this.hcnylogo = hcnylogo;
        }

        public String getSmlogo() {
            return smlogo;
        }

        public void setSmlogo(String smlogo) {
            this.smlogo = smlogo;
        }

        public String getTaglogo() {
            return taglogo;
        }

        /**
         * Like the other setters, this stores the value as given, including empty or null, with no
         * trimming or checks.
         */
        public void setTaglogo(String taglogo) {
            this.taglogo = taglogo;
        }
    }
}
