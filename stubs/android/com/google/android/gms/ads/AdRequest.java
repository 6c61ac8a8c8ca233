package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request (ad services are not rebuilt): its builder takes the
 * test device ids, and the request goes nowhere.
 */
public final class AdRequest {

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
