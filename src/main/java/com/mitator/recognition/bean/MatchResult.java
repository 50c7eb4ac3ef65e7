package com.mitator.recognition.bean;

/**
 * One candidate of a recognition: the product code (the app's product id), its name and the
 * similarity score.
 */
public class MatchResult {
    public String code;
    public String name;
    public float score;
}
