/*
 * Fixed endpoints for testing. They share the port and speech URL with the release set but use
 * their own host, upload URL, index page and H5 test page.
 */
package com.quadatra.voice.lib.config;

public class TestServerConfig implements ServerConfig {
    @Override
    public String getHost() {
        return "testudp.service-two.example";
    }

    @Override
    public int getPort() {
        return 6688;
    }

    @Override
    public String getUploadUrl() {
        return "https://upfile.service-two.example/uploadFile";
    }
    @Override
    public String getSpeechUrl() {
        return "https://upfile.service-two.example/speechDiscern";
    }

    @Override
    public String getIndexUrl() {
        // Unlike the release set, the index here is plain HTTP on a literal address with its own
        // port, 8555.
        return "http://203.0.113.10:8555/index";
    }

    @Override
    public String getH5Url() {
        return "http://wxqas.service-three.example/tobot/test.html";
    }
}
