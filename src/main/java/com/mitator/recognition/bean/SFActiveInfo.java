/*
 * Carries the store number and licence number of an activation.
 */
package com.mitator.recognition.bean;

public class SFActiveInfo {
    public String storeNo;
    public String licenseNo;
}
