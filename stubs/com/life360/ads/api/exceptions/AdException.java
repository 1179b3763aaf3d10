// Stand-in for the banner SDK's ad error (an ad service's SDK, not rebuilt): why an ad failed.
package com.life360.ads.api.exceptions;

public class AdException extends Exception {
    public AdException(String message) {
        super(message);
    }
}
