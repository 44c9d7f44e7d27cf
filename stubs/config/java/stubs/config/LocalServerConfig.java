/*
 * STAND-IN (own code): the endpoints of the vendor's servers, pointed at the loopback stand-ins in stubs/.
 * Install it with ServerConfigManager.getInstance().setDelegate(config) and init the SDK with an env
 * other than 0 or 1, so that no host or address of config/ is ever contacted. Each stand-in server
 * fills in its own endpoints when it starts.
 */
package stubs.config;

import com.quadatra.voice.lib.config.ServerConfig;

public class LocalServerConfig implements ServerConfig {

    /** The env to init the SDK with: neither 0 (test) nor 1 (release), so this delegate stays. */
    public static final int LOCAL_ENV = 2;

    public volatile String host = "127.0.0.1";
    public volatile int port;
    public volatile String uploadUrl;
    public volatile String speechUrl;
    public volatile String indexUrl;
    public volatile String h5Url;

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getUploadUrl() {
        return uploadUrl;
    }

    @Override
    public String getSpeechUrl() {
        return speechUrl;
    }

    @Override
    public String getIndexUrl() {
        return indexUrl;
    }

    @Override
    public String getH5Url() {
        return h5Url;
    }
}
