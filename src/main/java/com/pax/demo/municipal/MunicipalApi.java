/*
 * Talks to a municipal server over HTTP with JSON to look up card registrations, charge cards,
 * verify bank payments, issue tickets and check which routes the server offers. Every public
 * operation builds its JSON body and goes through the private request helper. That helper adds
 * headers and timeouts, caps the response at 512 KiB and turns any non-2xx status into an ApiError
 * carrying the HTTP status and the server's error code. Callers then check that the response
 * matches what was sent (card id, reference, amount, currency) before returning one of the small
 * immutable result types. Charging and ticket issue from an OperationRecord require the record to
 * already be in the matching pending stage.
 */
package com.pax.demo.municipal;

import android.content.Context;

import com.pax.demo.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the municipal card, charge, payment and ticket endpoints.
 *
 * Card routes used by the terminal:
 * GET /internal/cards/{cardId}
 * POST /internal/cards/{cardId}/charge
 *
 * The payment verification parser rejects unknown or malformed bank states.
 */
public final class MunicipalApi {

    /**
     * Sentinel returned as a balance or amount when the server sends none or sends a malformed
     * one, so callers of chargeTestCard and issueTicketFromCard must treat a negative value as
     * unknown.
     */
    private static final long MISSING = -1L;

    /**
     * Thrown by request for every non-2xx response. The message leaves out empty parts, e.g.
     * status 404 with code CARD_NOT_FOUND and no description gives "(HTTP 404 • CARD_NOT_FOUND)"
     * with no trailing colon.
     */
    private static final class ApiError extends Exception {
        final int code;
        final String apiCode;

        ApiError(int code, String apiCode, String description) {
            super("خطای API (HTTP " + code
                    + (apiCode == null || apiCode.isEmpty() ? "" : " • " + apiCode)
                    + ")" + (description == null || description.isEmpty() ? "" : ": " + description));
            this.code = code;
            // Normalised to empty so isCardNotFound and any other reader never see null.
            this.apiCode = apiCode == null ? "" : apiCode;
        }

        /**
         * Both conditions are required because a bare 404 can also mean the route itself is
         * absent. getCard relies on this to tell an unregistered card from a missing endpoint. The
         * code comparison ignores case.
         */
        boolean isCardNotFound() {
            return code == 404 && "CARD_NOT_FOUND".equalsIgnoreCase(apiCode);
        }
    }

    /**
     * Result of getCard. registered is false only in the card-not-found case, which also carries
     * balance 0, status "not_found" and version -1. balanceVersion is -1 whenever the server sent
     * none.
     */
    public static final class Registration {
        public final boolean registered;
        public final String mobile;
        public final long balance;
        public final String status;
        public final long balanceVersion;

        Registration(boolean registered, String mobile, long balance,
                     String status, long balanceVersion) {
            this.registered = registered;
            this.mobile = mobile;
            this.balance = balance;
            this.status = status;
            this.balanceVersion = balanceVersion;
        }
    }

    /**
     * From chargeCard the balance is always non-negative. From chargeTestCard it may be MISSING.
     */
    public static final class ChargeResult {
        public final String cardId;
        public final long balance;

        ChargeResult(String cardId, long balance) {
            this.cardId = cardId;
            this.balance = balance;
        }
    }

    /**
     * confirmPayment only builds this with status approved, declined or pending. trackingCode is
     * empty when the server omitted it.
     */
    public static final class PaymentResult {
        public final String status;
        public final String reference;
        public final String trackingCode;
        public final long amount;

        PaymentResult(String status, String reference, String trackingCode, long amount) {
            this.status = status;
            this.reference = reference;
            this.trackingCode = trackingCode;
            this.amount = amount;
        }
    }

    /**
     * payload is the QR content. For card-less tickets both id and payload hold the same ticket
     * code, and amount is -1 when unknown.
     */
    public static final class TicketResult {
        public final String id;
        public final String payload;
        public final long amount;

        /**
         * Fills amount with MISSING.
         */
        TicketResult(String id, String payload) {
            this(id, payload, MISSING);
        }

        TicketResult(String id, String payload, long amount) {
            this.id = id;
            this.payload = payload;
            this.amount = amount;
        }
    }

    public MunicipalApi(Context ignored) {}

    /**
     * Sends no citizen key. Returns the parsed body, or an empty object when the body is blank.
     */
    public JSONObject healthCheck() throws Exception {
        return request("GET", "/internal/health", null, null, false);
    }

    public Registration getCard(String cardId) throws Exception {
        JSONObject root;
        try {
            // segment validates cardId before it enters the path. citizenRequired adds the
            // X-Citizen-Key header.
            root = request("GET", "/internal/cards/" + segment(cardId), null, null, true);
        } catch (ApiError e) {
            // Only a 404 whose server code is CARD_NOT_FOUND becomes an unregistered result rather
            // than an error.
            if (e.isCardNotFound()) return new Registration(false, "", 0L, "not_found", MISSING);
            // Any other 404 is rethrown wrapped, so a missing route is never read as "card not
            // registered".
            if (e.code == 404)
                throw new IllegalStateException("HTTP 404 دریافت شد، اما سرور کد CARD_NOT_FOUND "
                        + "را برنگرداند. ممکن است مسیر /internal/cards/{cardId} در این سرور تعریف "
                        + "نشده باشد؛ نباید این خطا را به معنی ثبت نبودن کارت تفسیر کرد. "
                        + "پاسخ: " + e.getMessage(), e);
            // All remaining failures propagate as the private ApiError, which callers outside this
            // class can only catch as Exception.
            throw e;
        }
        JSONObject data = root.optJSONObject("data");
        JSONObject result = root.optJSONObject("result");
        // Candidates are tried in this order and the first one with a non-null balance wins. For
        // example, {"data":{"balance":5}} has no card objects, so data is chosen.
        JSONObject card = firstObjectWithBalance(
                root.optJSONObject("card"),
                data == null ? null : data.optJSONObject("card"),
                result == null ? null : result.optJSONObject("card"),
                data,
                result,
                root);
        // No candidate carried a balance. The error lists up to 24 top-level keys to show what the
        // server did return.
        if (card == null)
            throw new IllegalStateException("سرور HTTP موفق برگرداند ولی فیلد balance در "
                    + "اطلاعات کارت وجود ندارد. کلیدهای پاسخ: " + responseKeys(root));
        long balance = exactLong(card, "balance");
        if (balance < 0L) throw new IllegalStateException("موجودی پاسخ سامانه نامعتبر است");
        // When the response has no cardId, the requested id is assumed and the check passes. When
        // it has one, it must equal the request, ignoring case.
        String returned = card.optString("cardId", cardId);
        if (!cardId.equalsIgnoreCase(returned))
            throw new IllegalStateException("پاسخ موجودی متعلق به کارت دیگری است");
        return new Registration(true,
                card.optString("mobile", ""),
                balance,
                card.optString("status", "unknown"),
                card.has("balanceVersion") ? card.optLong("balanceVersion", MISSING) : MISSING);
    }

    /**
     * Fetches the OpenAPI route map and summarises the routes relevant to the
     * terminal, without printing the base URL or any secret.
     */
    public String[] inspectOpenApiRoutes() throws Exception {
        // The spec is fetched without the citizen key.
        JSONObject spec = request("GET", "/openapi.json", null, null, false);
        JSONObject paths = spec.optJSONObject("paths");
        if (paths == null) {
            throw new IllegalStateException("پاسخ /openapi.json ساختار paths ندارد؛ "
                    + "ممکن است Swagger این سرور از نشانی دیگری بارگذاری شود. "
                    + "کلیدهای پاسخ: " + responseKeys(spec));
        }
        ArrayList<String> lines = new ArrayList<>();
        JSONObject info = spec.optJSONObject("info");
        String title = info == null ? "نام API ذکر نشده" : info.optString("title", "نام API ذکر نشده");
        lines.add("عنوان Swagger: " + compactErrorText(title));
        lines.add("مسیر فایل مشخصات: GET /openapi.json");
        // shown counts every matching method, not only those listed, so it can exceed 20.
        int shown = 0;
        boolean hasCardInfo = false;
        boolean hasLegacyIssue = false;
        boolean hasCharge = false;
        Iterator<String> keys = paths.keys();
        while (keys.hasNext()) {
            String path = keys.next();
            if (path == null) continue;
            String lower = path.toLowerCase(Locale.US);
            // A path is kept only if its lower-cased text mentions one of these words.
            if (!lower.contains("card") && !lower.contains("wallet")
                    && !lower.contains("ticket") && !lower.contains("citizen")
                    && !lower.contains("health")) continue;
            JSONObject methods = paths.optJSONObject(path);
            if (methods == null) continue;
            Iterator<String> methodKeys = methods.keys();
            while (methodKeys.hasNext()) {
                // OpenAPI stores operation keys in lower case ("get", "post"), so they are
                // upper-cased before comparison.
                String method = methodKeys.next().toUpperCase(Locale.US);
                // Other operation keys such as delete, and non-method keys such as parameters, are
                // skipped.
                if (!"GET".equals(method) && !"POST".equals(method)
                        && !"PATCH".equals(method) && !"PUT".equals(method)) continue;
                // These matches use the raw path exactly, so a spec using a different placeholder
                // name than {cardId} reports the route as not found.
                if ("GET".equals(method) && "/internal/cards/{cardId}".equals(path)) hasCardInfo = true;
                if ("POST".equals(method) && "/internal/tickets".equals(path)) hasLegacyIssue = true;
                if ("POST".equals(method) && "/internal/cards/{cardId}/charge".equals(path)) hasCharge = true;
                // Post-increment lists the first 20 matches. With 23 matches, 20 lines are added
                // and shown ends at 23, which triggers the note further down.
                if (shown++ < 20) lines.add(method + " " + path);
            }
        }
        // paths.length() counts every path in the spec, including the ones filtered out above.
        lines.add("مسیرهای موجود در Swagger: " + paths.length());
        lines.add("مطابقت استعلام برنامه GET /internal/cards/{cardId}: "
                + (hasCardInfo ? "موجود" : "در Swagger پیدا نشد"));
        lines.add("مطابقت شارژ برنامه POST /internal/cards/{cardId}/charge: "
                + (hasCharge ? "موجود" : "در Swagger پیدا نشد"));
        lines.add("مطابقت بلیت برنامه POST /internal/tickets: "
                + (hasLegacyIssue ? "موجود" : "در Swagger پیدا نشد"));
        if (shown > 20) lines.add("فهرست به ۲۰ مسیر مرتبط محدود شد.");
        return lines.toArray(new String[0]);
    }

    /**
     * Read-only probe against the sample card CARD-100. It waits for the real
     * response and does not fabricate success.
     */
    public Registration probeKnownCardAccess() throws Exception {
        Registration result = getCard("CARD-100");
        // getCard reports registered=false only for CARD_NOT_FOUND; that case becomes an exception
        // here. Other failures already propagated from getCard.
        if (!result.registered) {
            throw new IllegalStateException("سرور پاسخ داد، اما کارت نمونه CARD-100 در این محیط "
                    + "ثبت نیست. سرور/پایگاه دادهٔ کنونی ممکن است با نمونه Swagger متفاوت باشد.");
        }
        return result;
    }

    /**
     * A balance that is present but JSON null does not count. Returns null when nothing qualifies,
     * so callers must check for it.
     */
    private static JSONObject firstObjectWithBalance(JSONObject... candidates) {
        if (candidates == null) return null;
        for (JSONObject candidate : candidates) {
            if (candidate != null && candidate.has("balance") && !candidate.isNull("balance"))
                return candidate;
        }
        return null;
    }

    public ChargeResult chargeCard(OperationRecord record) throws Exception {
        // record.validate() runs first. A record not in CHARGE_PENDING is refused before any
        // network call.
        record.validate();
        if (record.stage != OperationRecord.Stage.CHARGE_PENDING)
            throw new IllegalStateException("Payment must be verified before charge");
        JSONObject body = new JSONObject();
        body.put("amount", record.amount);
        // The record id is sent as the idempotency key in both the body and the header, so
        // retrying the same record repeats the same key.
        body.put("idempotencyKey", record.id);
        body.put("bankTrackingCode", record.tracking);
        // An empty mobile is omitted from the body rather than sent blank.
        if (!record.mobile.isEmpty()) body.put("mobile", record.mobile);
        JSONObject root = request("POST", "/internal/cards/" + segment(record.cardSerial) + "/charge",
                body, record.id, true);
        // Accepts either a wrapped {"card":{...}} response or a flat one.
        JSONObject card = root.optJSONObject("card");
        if (card == null) card = root;
        long balance = exactLong(card, "balance");
        String cardId = card.optString("cardId", record.cardSerial);
        // A response without cardId passes the card check, as in getCard. Only the balance must be
        // a plain non-negative digit string.
        if (balance < 0L || !cardId.equalsIgnoreCase(record.cardSerial))
            throw new IllegalStateException("پاسخ ثبت شارژ قابل تطبیق نیست؛ تراکنش برای پیگیری نگه داشته شد");
        return new ChargeResult(cardId, balance);
    }

    public ChargeResult chargeTestCard(String rawCardId, String mobile,
                                       long amount, String key) throws Exception {
        // Amount must be between 1 and 1,000,000,000. The key must be 16–80 letters, digits or
        // hyphens, e.g. a 36-character UUID passes.
        if (amount <= 0L || amount > 1_000_000_000L)
            throw new IllegalArgumentException("مبلغ شارژ نامعتبر است");
        if (key == null || !key.matches("[A-Za-z0-9-]{16,80}"))
            throw new IllegalArgumentException("شناسه یکتای شارژ نامعتبر است");
        JSONObject body = new JSONObject();
        body.put("amount", amount);
        body.put("idempotencyKey", key);
        if (mobile != null && !mobile.isEmpty()) body.put("mobile", mobile);
        // Unlike chargeCard, no bank tracking code is sent.
        JSONObject root = request("POST", "/internal/cards/" + segment(rawCardId) + "/charge",
                body, key, true);
        JSONObject card = root.optJSONObject("card");
        if (card == null) card = root;
        String returned = card.optString("cardId", rawCardId);
        if (!rawCardId.equalsIgnoreCase(returned))
            throw new IllegalStateException("پاسخ شارژ متعلق به کارت دیگری است؛ "
                    + "پیش از ادامه، وضعیت کارت را از سرور بررسی کنید");
        // Unlike chargeCard, a missing or malformed balance does not fail the call; the result
        // carries -1 instead.
        long balance = optionalLong(card, "balance", MISSING);
        // The id echoed by the server is returned, which may differ from the request in letter
        // case.
        return new ChargeResult(returned, balance);
    }

    public long getTicketAmount() throws Exception {
        TerminalConfig.requireTicket();
        // The path comes from configuration. request refuses it unless it starts with a single
        // slash.
        JSONObject root = request("GET", TerminalConfig.value("TICKET_FARE_PATH"),
                null, null, true);
        // Only a plain digit string is accepted, e.g. 5000 parses but 5000.0 fails. Currency must
        // be exactly "IRR"; getString throws when it is absent.
        long amount = exactLong(root, "amount");
        if (amount <= 0L || amount > 1_000_000_000L
                || !"IRR".equals(root.getString("currency")))
            throw new IllegalStateException("تعرفه یا واحد پول پاسخ سامانه معتبر نیست");
        return amount;
    }

    public PaymentResult confirmPayment(OperationRecord record) throws Exception {
        TerminalConfig.requirePayment();
        JSONObject body = new JSONObject();
        body.put("reference", record.id);
        body.put("amount", record.amount);
        body.put("currency", "IRR");
        // No idempotency header is sent for verification. The server must echo the reference,
        // amount and currency unchanged.
        JSONObject root = request("POST", TerminalConfig.value("PAYMENT_VERIFY_PATH"),
                body, null, true);
        String reference = root.getString("reference");
        long amount = exactLong(root, "amount");
        if (!reference.equals(record.id) || amount != record.amount
                || !"IRR".equals(root.getString("currency")))
            throw new IllegalStateException("پاسخ تأیید بانکی با درخواست مطابقت ندارد");
        String status = root.getString("status");
        // Any status outside the three known ones is rejected rather than mapped to a default.
        if (!"approved".equals(status) && !"declined".equals(status)
                && !"pending".equals(status))
            throw new IllegalStateException("وضعیت بانکی شناخته‌شده نیست");
        return new PaymentResult(status, reference,
                root.optString("trackingCode", ""), amount);
    }

    public TicketResult issueTicket(OperationRecord record) throws Exception {
        // The ticket configuration is checked before the record is validated. Only a record in
        // ISSUE_PENDING proceeds to the network.
        TerminalConfig.requireTicket();
        record.validate();
        if (record.stage != OperationRecord.Stage.ISSUE_PENDING)
            throw new IllegalStateException("Payment must be verified before ticket issue");
        JSONObject body = new JSONObject();
        body.put("reference", record.id);
        body.put("amount", record.amount);
        body.put("currency", "IRR");
        body.put("bankTrackingCode", record.tracking);
        // reference and idempotencyKey both carry the record id, so the echoed reference checked
        // below ties the ticket to this record.
        body.put("idempotencyKey", record.id);

        JSONObject ticket = request("POST", TerminalConfig.value("TICKET_ISSUE_PATH"),
                body, record.id, true);
        // The comparison is exact and case-sensitive, unlike the card-id checks.
        if (!record.id.equals(ticket.getString("reference")))
            throw new IllegalStateException("شناسه پاسخ بلیت تطبیق ندارد");
        String ticketId = ticket.getString("ticketId");
        String payload = ticket.getString("qrPayload");
        // Whitespace-only values are rejected. Values that pass are stored untrimmed, capped at
        // 256 chars for the id and 4096 for the payload.
        if (ticketId.trim().isEmpty() || ticketId.length() > 256
                || payload.trim().isEmpty() || payload.length() > 4096)
            throw new IllegalStateException("داده بلیت نامعتبر است");
        // When the server omits amount, the record's own amount is reported.
        return new TicketResult(ticketId, payload,
                optionalLong(ticket, "amount", record.amount));
    }

    /**
     * Issues a ticket charged to a city card. No amount is sent; the server
     * decides the fare.
     */
    public TicketResult issueTicketFromCard(String rawCardId, String key) throws Exception {
        // Same key format as chargeTestCard: 16–80 letters, digits or hyphens.
        if (key == null || !key.matches("[A-Za-z0-9-]{16,80}"))
            throw new IllegalArgumentException("شناسه یکتای بلیت نامعتبر است");
        JSONObject body = new JSONObject();
        body.put("idempotencyKey", key);
        JSONObject root = request("POST", "/internal/cards/" + segment(rawCardId) + "/tickets",
                body, key, true);
        JSONObject ticket = root.optJSONObject("ticket");
        if (ticket == null) ticket = root;
        // Several field names are accepted for the id and the payload; the first non-blank one
        // wins.
        String id = firstNonEmpty(ticket, "ticketId", "id", "ticketCode");
        String payload = firstNonEmpty(ticket, "qrPayload", "payload", "qrCode", "code");
        JSONObject qr = ticket.optJSONObject("qr");
        // The nested qr object is consulted only when no top-level payload field was found.
        if (payload.isEmpty() && qr != null)
            payload = firstNonEmpty(qr, "payload", "value", "content");
        if (id.isEmpty() || payload.isEmpty())
            throw new IllegalStateException("سرور پاسخ صدور بلیت را داد، اما شناسه یا QR در پاسخ "
                    + "وجود ندارد؛ ساختار پاسخ را با مستندات سرور تطبیق دهید");
        // Preference order is ticket.amount, then root.amount, then ticket.fareAmount, then -1.
        // For {"ticket":{"fareAmount":3000}}, neither amount exists, so 3000 is used.
        long amount = optionalLong(ticket, "amount",
                optionalLong(root, "amount", optionalLong(ticket, "fareAmount", MISSING)));
        return new TicketResult(id, payload, amount);
    }

    /**
     * Probes the authenticated ticket route with GET. A 405 answer means the
     * route exists; a 200 answer is never treated as proof of POST support.
     */
    public String probeTicketPostRoute() throws Exception {
        TerminalConfig.requireApi();
        try {
            // A 2xx answer falls through to the throw below. IllegalStateException is not an
            // ApiError, so the catch does not intercept it.
            request("GET", "/internal/tickets", null, null, true);
            throw new IllegalStateException("GET /internal/tickets موفق بود اما این پاسخ "
                    + "وجود مسیر POST را اثبات نمی‌کند. مطابقت مسیر صدور بلیت باید روی "
                    + "سرور تأیید شود.");
        } catch (ApiError e) {
            // 405 is the only outcome treated as success: the route exists but refuses GET.
            if (e.code == 405)
                return "سرور درخواست GET /internal/tickets را با HTTP 405 رد کرد؛ مسیر "
                        + "وجود دارد ولی این متد مجاز نیست. طبق مستند Wallet Citizen، "
                        + "صدور واقعی با POST انجام می‌شود.";
            // 401 or 403 means the server rejected the citizen key for this route.
            if (e.code == 401 || e.code == 403)
                throw new IllegalStateException("سرور کلید X-Citizen-Key را برای مسیر بلیت "
                        + "نپذیرفت: " + e.getMessage(), e);
            if (e.code == 404)
                throw new IllegalStateException("HTTP 404 برای GET /internal/tickets دریافت شد؛ "
                        + "وجود مسیر POST از این آزمون قابل تأیید نیست. " + e.getMessage(), e);
            throw new IllegalStateException("پاسخ غیرمنتظره هنگام بررسی مسیر صدور بلیت: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Issues one demo ticket of 5000 IRR through POST /internal/tickets.
     * Only allowed in debug builds.
     */
    public TicketResult issueExplicitDemoTicket(long amount, String idempotencyKey)
            throws Exception {
        // Refused outside debug builds before any argument is checked.
        if (!BuildConfig.DEBUG)
            throw new IllegalStateException("صدور بلیت نمایشی فقط در نسخه Debug مجاز است");
        if (amount != 5000L)
            throw new IllegalArgumentException("آزمون صدور بلیت فقط برای ۵٬۰۰۰ ریال "
                    + "تعریف شده است");
        // The key must be a hyphenated UUID (8-4-4-4-12 hex), which is narrower than the key
        // format the other methods accept.
        if (idempotencyKey == null || !idempotencyKey.matches(
                "[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}"))
            throw new IllegalArgumentException("شناسه یکتای بلیت آزمایشی معتبر نیست");
        JSONObject body = new JSONObject();
        body.put("amount", amount);
        body.put("idempotencyKey", idempotencyKey);
        JSONObject root = request("POST", "/internal/tickets", body, idempotencyKey, true);
        JSONObject ticket = root.optJSONObject("ticket");
        // The ticket wrapper is mandatory here; there is no flat-body fallback.
        if (ticket == null)
            throw new IllegalStateException("سرور به درخواست POST پاسخ داد اما ticket در "
                    + "پاسخ نبود؛ وضعیت صدور نامشخص است");
        // The code is trimmed and must be 3–128 characters from letters, digits, dot, underscore
        // or hyphen.
        String code = ticket.optString("code", "").trim();
        if (!code.matches("[A-Za-z0-9._-]{3,128}"))
            throw new IllegalStateException("پاسخ سرور ticket.code معتبر ندارد؛ درخواست را "
                    + "بدون بررسی سرور دوباره ارسال نکنید");
        long returned = exactLong(ticket, "amount");
        if (returned != amount)
            throw new IllegalStateException("مبلغ بلیتِ صادرشده توسط سرور با مبلغ آزمون "
                    + "مطابقت ندارد؛ از صدور تکراری پرهیز کنید");
        // A ticket marked used, or one carrying a non-empty cardId, is rejected. A null or absent
        // cardId passes.
        if (ticket.optBoolean("used", false))
            throw new IllegalStateException("سرور بلیت مصرف‌شده برگرداند؛ وضعیت را از "
                    + "مسئول سرور استعلام کنید");
        if (ticket.has("cardId") && !ticket.isNull("cardId")
                && !ticket.optString("cardId", "").isEmpty())
            throw new IllegalStateException("بلیت بدون کارت به یک کارت شهری مرتبط شده "
                    + "است؛ وضعیت را بررسی کنید");
        // The code serves as both ticket id and QR payload.
        return new TicketResult(code, code, returned);
    }

    /**
     * One-time ticket issue without a card. The terminal must not claim issue
     * if the response cannot be matched to the request.
     */
    public TicketResult issueOneTimeTicket(long amount, String mobile,
                                            String tracking, String key)
            throws Exception {
        if (amount <= 0L || amount > 1_000_000_000L)
            throw new IllegalArgumentException("مبلغ بلیت برای API معتبر نیست");
        // The mobile must pass UiFormat.validMobile. The tracking code must be 6–80 of the listed
        // characters. The key here may be as short as 8 characters.
        if (mobile == null || !UiFormat.validMobile(mobile))
            throw new IllegalArgumentException("شماره همراه برای ثبت بلیت معتبر نیست");
        if (tracking == null || !tracking.matches("[0-9A-Za-z_-]{6,80}"))
            throw new IllegalArgumentException("کد رهگیری تأییدشده بانکی برای صدور بلیت لازم است؛ "
                    + "ورود رمز نمایشی تأیید پرداخت نیست");
        if (key == null || !key.matches("[A-Za-z0-9-]{8,80}"))
            throw new IllegalArgumentException("شناسه یکتای صدور بلیت نامعتبر است");
        JSONObject body = new JSONObject();
        body.put("amount", amount);
        body.put("mobile", mobile);
        body.put("bankTrackingCode", tracking);
        body.put("idempotencyKey", key);
        JSONObject root = request("POST", "/internal/tickets", body, key, true);
        JSONObject ticket = root.optJSONObject("ticket");
        if (ticket == null) throw new IllegalStateException(
                "ساختار پاسخ بلیت از سرور معتبر نیست: فیلد ticket وجود ندارد");
        // firstNonEmpty trims the code and treats the literal text "null" as missing.
        String code = firstNonEmpty(ticket, "code");
        if (code.isEmpty() || code.length() > 256)
            throw new IllegalStateException("سرور ticket.code معتبر برنگرداند؛ "
                    + "از صدور بلیت ساختگی جلوگیری شد");
        long returnedAmount = exactLong(ticket, "amount");
        if (returnedAmount != amount)
            throw new IllegalStateException("مبلغ بلیت صادرشده با درخواست تطبیق ندارد؛ "
                    + "بلیت جدید صادر نکنید");
        // The tracking code and mobile are checked only when the server returns them non-null.
        // Absent fields do not fail the call.
        if (ticket.has("bankTrackingCode") && !ticket.isNull("bankTrackingCode")) {
            String returnedTracking = ticket.optString("bankTrackingCode", "");
            if (!tracking.equals(returnedTracking))
                throw new IllegalStateException("کد رهگیری بلیت صادرشده با پرداخت تأییدشده تطبیق ندارد");
        }
        if (ticket.has("mobile") && !ticket.isNull("mobile")) {
            String returnedMobile = ticket.optString("mobile", "");
            if (!mobile.equals(returnedMobile))
                throw new IllegalStateException("شماره همراه بلیت صادرشده با درخواست مطابقت ندارد");
        }
        if (ticket.optBoolean("used", false))
            throw new IllegalStateException("سرور بلیتِ ازقبل مصرف‌شده بازگرداند؛ چاپ نمی‌شود");
        // Same rule as the demo ticket: an absent, null or empty cardId is accepted.
        if (!ticket.isNull("cardId") && ticket.has("cardId")
                && !ticket.optString("cardId", "").isEmpty())
            throw new IllegalStateException("بلیت بدون کارت نباید با شناسه کارت شهری مرتبط باشد");
        return new TicketResult(code, code, returnedAmount);
    }

    /**
     * Returns the first non-null candidate, an empty object when every candidate is null, and null
     * only when the array itself is null.
     */
    private static JSONObject firstObject(JSONObject... candidates) {
        if (candidates == null) return null;
        for (JSONObject candidate : candidates) if (candidate != null) return candidate;
        return new JSONObject();
    }

    /**
     * Lists at most the first 24 key names in org.json's iteration order, skipping empty names.
     * Gives "(empty)" for a null or keyless object.
     */
    private static String responseKeys(JSONObject root) {
        if (root == null) return "(empty)";
        StringBuilder keys = new StringBuilder();
        JSONArray names = root.names();
        if (names == null) return "(empty)";
        for (int i = 0; i < names.length() && i < 24; i++) {
            String key = names.optString(i, "");
            if (key.isEmpty()) continue;
            if (keys.length() > 0) keys.append(", ");
            keys.append(key);
        }
        return keys.length() == 0 ? "(empty)" : keys.toString();
    }

    /**
     * Collapses each run of CR, LF or tab into one space, trims, then cuts to 220 characters plus
     * an ellipsis. A 300-character text becomes 221 characters.
     */
    private static String compactErrorText(String text) {
        if (text == null) return "";
        String value = text.replaceAll("[\\r\\n\\t]+", " ").trim();
        if (value.length() > 220) value = value.substring(0, 220) + "…";
        return value;
    }

    private JSONObject request(String method, String path, JSONObject body,
                               String idempotencyKey, boolean citizenRequired) throws Exception {
        if (citizenRequired) TerminalConfig.requireApi();
        // The path must start with exactly one slash and hold no line breaks, so it can only
        // extend the configured base URL and cannot add header lines.
        if (path == null || !path.startsWith("/") || path.startsWith("//")
                || path.contains("\r") || path.contains("\n"))
            throw new IllegalArgumentException("مسیر اتصال سامانه تنظیم نشده یا نامعتبر است");
        // Trailing slashes are stripped so that a base ending in "/" plus a path starting with "/"
        // does not double the slash.
        String root = TerminalConfig.baseUrl().replaceAll("/+$", "");
        HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            // Redirects are not followed, so any 3xx falls outside 200–299 and is raised as an
            // ApiError.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (citizenRequired) c.setRequestProperty("X-Citizen-Key", TerminalConfig.citizenKey());
            if (idempotencyKey != null) c.setRequestProperty("Idempotency-Key", idempotencyKey);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The fixed length is the UTF-8 byte count, not the character count; non-ASCII
                // text such as Persian takes two bytes per character.
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) { out.write(data); }
            }
            // Reading the status sends the request. Error bodies come from getErrorStream, which
            // can be null, giving empty text.
            int code = c.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            String text = stream == null ? "" : readLimited(stream);
            if (code < 200 || code >= 300) {
                String errorCode = "";
                String description = "";
                // Error parsing order: a top-level code field; then, if a nested error object
                // exists, its code and message fields. Without a nested object, an upper-case
                // "error" string becomes the code. For {"error":"CARD_NOT_FOUND"}, both the code
                // and the description become CARD_NOT_FOUND.
                try {
                    JSONObject error = new JSONObject(text);
                    errorCode = firstNonEmpty(error, "code", "errorCode", "error_code", "type");
                    JSONObject nested = error.optJSONObject("error");
                    if (nested != null) {
                        if (errorCode.isEmpty())
                            errorCode = firstNonEmpty(nested, "code", "errorCode", "error_code", "type");
                        description = firstNonEmpty(nested, "message", "detail",
                                "description", "title", "reason");
                    }
                    if (errorCode.isEmpty() && nested == null) {
                        String asciiCode = error.optString("error", "").trim();
                        if (asciiCode.matches("[A-Z][A-Z0-9_]{2,80}")) errorCode = asciiCode;
                    }
                    if (description.isEmpty())
                        description = firstNonEmpty(error, "error", "message", "detail",
                                "description", "title", "reason");
                    // An errors array or object is flattened into compact text only when no other
                    // description was found.
                    if (description.isEmpty() && error.opt("errors") != null)
                        description = compactErrorText(error.opt("errors").toString());
                } catch (Exception ignored) {
                    // Non-JSON errors still carry a useful bounded text excerpt.
                }
                // Non-JSON error bodies fall back to the compacted raw text, capped at 220
                // characters.
                if (description.isEmpty()) description = compactErrorText(text);
                throw new ApiError(code, errorCode, description);
            }
            // A blank 2xx body becomes an empty object, so callers' required-field reads then
            // throw.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // The connection is released on every path, including thrown errors.
            c.disconnect();
        }
    }

    /**
     * Closes the given stream. The total is checked before each write, so exactly 524,288 bytes
     * are accepted and one more throws. Bytes are decoded as UTF-8 only after the whole body is
     * read.
     */
    private static String readLimited(InputStream input) throws Exception {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            for (int read; (read = in.read(buffer)) != -1;) { total += read; if (total > 512 * 1024) throw new IllegalStateException("حجم پاسخ سامانه غیرمجاز است"); out.write(buffer, 0, read); }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * root.get throws when the key is absent. The text form must be 1–19 digits, so signs,
     * decimals, exponents and JSON null ("null") fail, while the string "5000" passes. A 19-digit
     * value above Long.MAX_VALUE, e.g. 9999999999999999999, reaches the range error.
     */
    private static long exactLong(JSONObject root, String name) throws Exception {
        Object value = root.get(name);
        if (value == null || !value.toString().matches("[0-9]{1,19}"))
            throw new IllegalStateException("مقدار صحیح پاسخ سامانه معتبر نیست: " + name);
        try { return Long.parseLong(value.toString()); }
        catch (NumberFormatException incompatible) { throw new IllegalStateException("مقدار پاسخ خارج از محدوده است: " + name); }
    }

    /**
     * Same digit rule as exactLong, but every failure returns the fallback instead of throwing.
     */
    private static long optionalLong(JSONObject root, String name, long fallback) {
        if (root == null || !root.has(name) || root.isNull(name)) return fallback;
        Object value = root.opt(name);
        if (value == null || !value.toString().matches("[0-9]{1,19}")) return fallback;
        try { return Long.parseLong(value.toString()); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Non-string values are converted by optString. A literal "null" text counts as empty. Returns
     * the first qualifying value trimmed, or empty.
     */
    private static String firstNonEmpty(JSONObject root, String... names) {
        for (String name : names) {
            String value = root.optString(name, "");
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value))
                return value.trim();
        }
        return "";
    }

    private String segment(String value) throws Exception {
        // The value must be at most 128 characters from letters, digits, dot, underscore or
        // hyphen. "." and ".." are rejected because as path segments they would change the route.
        // Characters that pass are not altered by URLEncoder, e.g. CARD-100 stays CARD-100.
        if (value == null || value.trim().isEmpty() || value.length() > 128
                || !value.matches("[A-Za-z0-9._-]+") || ".".equals(value) || "..".equals(value))
            throw new IllegalArgumentException("شناسه کارت برای مسیر API نامعتبر است");
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
