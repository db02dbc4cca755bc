// Stand-in for Sinch verification (not served): makes flash-call verifications.
package com.sinch.verification;

public class SinchVerification {
    public static Config.Builder config() {
        return new Config.Builder();
    }

    public static Verification createFlashCallVerification(Config config, String phoneNumber, String custom,
                                                           VerificationListener listener) {
        return new Verification(config, phoneNumber, custom, listener);
    }
}
