package com.mitator.fresh.model.sync.client.config;

import com.mitator.saas.fresh.config.FreshSaasClientConfig;

/**
 * serverUrl ends with '/'; appAuth is the bare credential, without "Basic ".
 */
public class ClientConfig extends FreshSaasClientConfig {
}
