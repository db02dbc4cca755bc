// Stand-in for Sinch verification (not served): what a Verification reports.
package com.sinch.verification;

public interface VerificationListener {
    void onInitiated();

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);
}
