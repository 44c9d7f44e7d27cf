/*
 * Fixed release endpoints for the ServerConfig contract, which can be installed through
 * ServerConfigManager.setDelegate.
 */
package com.quadatra.voice.lib.config;

public class ReleaseServerConfig implements ServerConfig {
    @Override
    public String getHost() {
        return "voiceudp.service-one.example";

    }

    @Override
    public int getPort() {
        // The release and test sets share this port and the speech URL. They differ in host,
        // upload, index and H5 URLs.
        return 6688;
    }

    @Override
    public String getUploadUrl() {
        return "https://upfile.service-one.example/uploadFile";
    }
    @Override
    public String getSpeechUrl() {
        return "https://upfile.service-two.example/speechDiscern";
    }

    @Override
    public String getIndexUrl() {
        return "https://voice.service-two.example/index";
    }
    @Override
    public String getH5Url() {
        return "https://botserverh5.service-two.example/index.html";
    }
}
