/*
 * Endpoint set for one environment: a host, a port and four service URLs.
 */
package com.quadatra.voice.lib.config;

public interface ServerConfig {
    String getHost();
    int getPort();
    String getUploadUrl();
    String getSpeechUrl();
    String getIndexUrl();
    String getH5Url();
}
