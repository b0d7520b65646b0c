package com.pax.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.pax.demo";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "6.1.0";
  public static final int VERSION_CODE = 60;

  public static final String PSP_PACKAGE          = "";
  public static final String PSP_ACTIVITY         = "";
  public static final String PSP_CERT_SHA256      = "";
  public static final String MUNICIPAL_BASE_URL   = "https://api.municipal.example";
  public static final String CITIZEN_KEY          = "";
  public static final String PAYMENT_VERIFY_PATH  = "";
  public static final String TICKET_FARE_PATH     = "";
  public static final String TICKET_ISSUE_PATH    = "";
  public static final String DEMO_WALLET_TEST_ENABLED  = "false";
  public static final String CARD_KEY_A = "FFFFFFFFFFFF";
  public static final boolean CARD_WRITE_ENABLED = true;
  public static final int    CARD_BALANCE_BLOCK = 1;
}
