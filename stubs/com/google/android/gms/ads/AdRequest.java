// Stand-in for the ad SDK's ad request: nothing is requested, so it holds nothing.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
