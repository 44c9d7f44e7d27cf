/*
 * Holds one option, version, with a default of 2.
 */
package com.quadatra.voice.lib.model;

/**
 * Chooses the JS bridge QuadaTraLib.configWebView adds: version 2 "voiceLib", 1 "voiceLibV1".
 */
public class WebviewParam {

    private int version = 2;

    public static Builder create() {
        return new Builder();
    }

    public int getVersion() {
        return version;
    }

    public static class Builder {
        private WebviewParam param = new WebviewParam();

        /**
         * Accepts any int; only 2 and 1 are described as bridge choices.
         */
        public Builder setVersion(int version) {
            param.version = version;
            return this;
        }

        /**
         * Returns the same instance each time; later setVersion calls change it.
         */
        public WebviewParam builder() {
            return param;
        }
    }
}
