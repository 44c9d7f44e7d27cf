/*
 * Link settings with no public setters. create() makes a Builder that writes straight into one
 * ConnectionParam, and build() returns that same object, so every value must be set through the
 * Builder before the object is used.
 */
package com.lib.commonlib.net.param;

/**
 * Where a link goes: host, port, type ("TCP" or "UDP") and, for UDP, the session id.
 */
public class ConnectionParam {
    private String host;
    private int port;
    private String type;
    private String sessionId;

    public static Builder create() {
        return new Builder();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class Builder {
        private final ConnectionParam param = new ConnectionParam();

        public Builder setAddress(String host, int port) {
            param.host = host;
            // The port is stored as given; nothing here checks its range.
            param.port = port;
            return this;
        }

        public Builder setType(String type) {
            param.type = type;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            param.sessionId = sessionId;
            return this;
        }

        /**
         * Returns the one instance being built, so calling build twice yields the same object, and
         * a setter called afterwards still changes it.
         */
        public ConnectionParam build() {
            return param;
        }
    }
}
