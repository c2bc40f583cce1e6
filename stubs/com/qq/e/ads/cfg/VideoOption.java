// Stand-in for the GDT ad SDK's VideoOption (an ad service, not served): the stand-in's ads have no video, so the
// options are accepted and not used.
package com.qq.e.ads.cfg;

public class VideoOption {
    private VideoOption() {
    }

    public static class Builder {
        public Builder setAutoPlayPolicy(int autoPlayPolicy) {
            return this;
        }

        public Builder setAutoPlayMuted(boolean autoPlayMuted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
