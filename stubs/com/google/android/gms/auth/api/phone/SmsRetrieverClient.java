package com.google.android.gms.auth.api.phone;

/** Stand-in for Play services' SmsRetrieverClient: see SmsRetriever. */
public class SmsRetrieverClient {
  /** On a device Play services starts waiting for an OTP message; this stand-in has no SMS to wait for. */
  public void startSmsUserConsent(String senderAddress) {
  }
}
