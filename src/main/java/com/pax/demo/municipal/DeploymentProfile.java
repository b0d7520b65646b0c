/*
 * Holds a fixed set of deployment settings and checks them before each feature is used. The
 * constructor copies the given map into an unmodifiable map keyed by KEYS, filling absent keys
 * with empty strings. validate checks the format of every setting. The require methods layer on
 * top of it: requireTicket calls requirePayment, which calls requireApi, which calls validate.
 * requireCardWrite calls validate and then checks the write flag.
 */
package com.pax.demo.municipal;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DeploymentProfile {
  /**
   * KEYS decides both which entries are kept and the order of values(), because the constructor
   * copies into a LinkedHashMap in this order.
   */
  public static final String[] KEYS = {
      "MUNICIPAL_BASE_URL", "CITIZEN_KEY", "PSP_PACKAGE", "PSP_ACTIVITY",
      "PSP_CERT_SHA256", "PAYMENT_VERIFY_PATH", "TICKET_FARE_PATH", "TICKET_ISSUE_PATH",
      "CARD_KEY_A", "CARD_BALANCE_BLOCK", "CARD_WRITE_ENABLED"
  };
  private final Map<String, String> values;

  public DeploymentProfile(Map<String, String> input) {
    Map<String, String> copy = new LinkedHashMap<>();
    // Keys outside KEYS are dropped. A key present with a null value stays null, and get turns it
    // into "".
    for (String key : KEYS) copy.put(key, input.containsKey(key) ? input.get(key) : "");
    values = Collections.unmodifiableMap(copy);
  }

  /**
   * Unknown keys and nulls read as "". Values are trimmed here but stay untrimmed in values().
   */
  public String get(String key) { String v = values.get(key); return v == null ? "" : v.trim(); }
  public Map<String, String> values() { return values; }
  /**
   * Any parse failure, including an empty setting, gives -1, which validate rejects.
   */
  public int block() { try { return Integer.parseInt(get("CARD_BALANCE_BLOCK")); } catch (Exception e) { return -1; } }
  public boolean writeEnabled() { return "true".equals(get("CARD_WRITE_ENABLED")); }

  public void validate() {
    URI url;
    try { url = URI.create(get("MUNICIPAL_BASE_URL")); }
    catch (Exception e) { throw new IllegalArgumentException("نشانی سامانه معتبر نیست"); }
    // getPort is -1 when no port is written, so only an explicit port above 65535 fails. An empty
    // URL has no scheme and fails the HTTPS test.
    if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null || url.getUserInfo() != null
        || url.getRawQuery() != null || url.getRawFragment() != null || url.getPort() > 65535) {
      throw new IllegalArgumentException("نشانی سامانه باید HTTPS و بدون رمز، پارامتر یا بخش fragment باشد");
    }
    for (String key : KEYS) {
      String v = get(key);
      // The check runs on the trimmed value, so only control characters inside the text are caught
      // here.
      if (v.length() > 2048 || v.matches("(?s).*[\\x00-\\x1f\\x7f].*")) throw new IllegalArgumentException("مقدار تنظیمات غیرمجاز است: " + key);
    }
    for (String key : new String[] {"PAYMENT_VERIFY_PATH", "TICKET_FARE_PATH", "TICKET_ISSUE_PATH"}) {
      String p = get(key);
      // Empty paths pass, and the require methods decide which must be set. "/api/../x" matches
      // the pattern but is refused by the ".." test.
      if (!p.isEmpty() && (!p.matches("/[A-Za-z0-9_./-]+") || p.startsWith("//") || p.contains(".."))) {
        throw new IllegalArgumentException("مسیر اتصال باید با / آغاز شود و فاقد پارامتر یا .. باشد: " + key);
      }
    }
    String pkg = get("PSP_PACKAGE"), act = get("PSP_ACTIVITY"), cert = get("PSP_CERT_SHA256"), card = get("CARD_KEY_A");
    if (!pkg.isEmpty() && !pkg.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+")) throw new IllegalArgumentException("نام بسته پرداخت معتبر نیست");
    if (!act.isEmpty() && !act.matches("\\.?[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) throw new IllegalArgumentException("نام Activity پرداخت معتبر نیست");
    if (!cert.isEmpty() && !cert.matches("[A-Fa-f0-9]{64}")) throw new IllegalArgumentException("اثر انگشت SHA-256 باید ۶۴ رقم هگز باشد");
    if (!card.isEmpty() && !card.matches("[A-Fa-f0-9]{12}")) throw new IllegalArgumentException("کلید کارت باید ۱۲ رقم هگز باشد");
    if (!get("CARD_WRITE_ENABLED").matches("true|false")) throw new IllegalArgumentException("وضعیت نوشتن کارت معتبر نیست");
    // Block 0 holds manufacturer data and every fourth block is a sector trailer holding keys.
    if (block() < 1 || block() > 62 || block() % 4 == 3) throw new IllegalArgumentException("بلوک کارت باید ۱ تا ۶۲ و غیر از بلوک سازنده و بلوک کلید باشد");
    if (writeEnabled() && card.isEmpty()) throw new IllegalArgumentException("فعال\u200cسازی نوشتن بدون کلید کارت مجاز نیست");
  }

  public void requireApi() {
    validate();
    if (get("CITIZEN_KEY").isEmpty()) throw new IllegalStateException("کلید دسترسی سامانه وارد نشده است؛ مسئول استقرار تنظیمات دستگاه را تکمیل کند");
  }

  public void requirePayment() {
    requireApi();
    for (String key : new String[] {"PSP_PACKAGE", "PSP_ACTIVITY", "PSP_CERT_SHA256", "PAYMENT_VERIFY_PATH"}) {
      if (get(key).isEmpty()) throw new IllegalStateException("اتصال برنامه پرداخت رسمی و سرویس تأیید آن هنوز تنظیم نشده است");
    }
  }

  /**
   * A missing payment setting fails before the ticket paths are checked.
   */
  public void requireTicket() {
    requirePayment();
    if (get("TICKET_FARE_PATH").isEmpty() || get("TICKET_ISSUE_PATH").isEmpty()) {
      throw new IllegalStateException("مسیر دریافت تعرفه و صدور بلیت سامانه وارد نشده است");
    }
  }

  /**
   * This needs no citizen key, and validate has already required CARD_KEY_A whenever writing is
   * enabled.
   */
  public void requireCardWrite() {
    validate();
    if (!writeEnabled()) throw new IllegalStateException("نوشتن کارت تا تأیید پروفایل کارت توسط مسئول استقرار غیرفعال است");
  }
}
