package com.mitator.dependence.config;

/**
 * Marks classes whose public members are kept by the shrinker.
 */
public interface KeepPublic {
}
