// Stand-in for the ad SDK's Ad type: no ad network is reached from this build.
package com.google.ads;

public interface Ad {
}
