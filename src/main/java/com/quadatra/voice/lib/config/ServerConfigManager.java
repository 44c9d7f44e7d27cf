/*
 * A process-wide singleton that answers every ServerConfig getter by forwarding it to a delegate
 * chosen at runtime, such as the release or test set. Callers can therefore switch environments
 * with one setDelegate call. The app id and product id are fixed constants and do not depend on
 * the delegate.
 */
package com.quadatra.voice.lib.config;

public class ServerConfigManager  implements ServerConfig {
    public static int serverPort = -1;
    public static String serverAddress;

    private static ServerConfigManager instance;
    private ServerConfig delegate;

    /**
     * Double-checked: the lock is taken only while instance is still null, and the inner check
     * stops two racing threads from each creating an instance.
     */
    public static ServerConfigManager getInstance() {
        if (null == instance) {
            synchronized (ServerConfigManager.class) {
                if (null == instance) {
                    instance = new ServerConfigManager();
                }
            }
        }
        return instance;
    }
    /**
     * Must run before any getter, because with no delegate each forwarding getter throws
     * NullPointerException. Replacing the delegate changes what all later calls through the
     * singleton return.
     */
    public void setDelegate(ServerConfig serverConfig) {
        this.delegate = serverConfig;
    }

    private ServerConfigManager() {
    }

    @Override
    public String getHost() {
        return delegate.getHost();
    }

    @Override
    public int getPort() {
        return delegate.getPort();
    }

    @Override
    public String getUploadUrl() {
        return delegate.getUploadUrl();
    }

    @Override
    public String getSpeechUrl() {
        return delegate.getSpeechUrl();
    }

    @Override
    public String getIndexUrl() {
        return delegate.getIndexUrl();
    }

    @Override
    public String getH5Url() {
        return delegate.getH5Url();
    }

    public String getAppId(){
        return "YOUR_APP_ID";
    }
    public String getProductId(){
        return "250";
    }
}
