package com.mitator.recognition.config;

/**
 * Marks classes whose public names must survive shrinking.
 */
public interface KeepPublic {
}
