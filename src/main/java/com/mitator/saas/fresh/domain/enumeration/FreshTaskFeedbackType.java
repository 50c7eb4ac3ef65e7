package com.mitator.saas.fresh.domain.enumeration;

/**
 * How the product of a recognition task was chosen. Stored by ordinal, so the order stays.
 */
public enum FreshTaskFeedbackType {
    FIRST,
    RECOGNIZE,
    SEARCH
}
