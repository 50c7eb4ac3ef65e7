package com.mitator.fresh.data.collector.client;

/**
 * The upload client of the data collector (DCService); nothing in this program builds one yet.
 */
public class FreshDataCollectorClient {
}
