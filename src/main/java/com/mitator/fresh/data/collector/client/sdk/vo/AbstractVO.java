/*
 * Serializable base for value objects, adding no members of its own.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;

public abstract class AbstractVO implements Serializable {
}
