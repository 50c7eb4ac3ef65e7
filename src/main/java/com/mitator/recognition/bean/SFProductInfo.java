package com.mitator.recognition.bean;

/**
 * A store product as the recognizer knows it; the field names are the keys of the server's product
 * list.
 */
public class SFProductInfo {
    private String code;
    private String name;
    private double price;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }
}
