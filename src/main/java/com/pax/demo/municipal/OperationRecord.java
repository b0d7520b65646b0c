/*
 * Holds one payment-backed recharge or ticket operation: fixed identity fields plus progress
 * fields that change as it moves through its stages. The main constructor checks the id format,
 * the amount range, the card identifier for recharges and the mobile number. verified is the only
 * method here that changes the stage. It moves PAYMENT_PENDING to PAYMENT_VERIFIED, and only when
 * the response matches this id and amount. validate checks cross-field consistency for the current
 * stage, and terminal reports whether the operation is finished.
 */
package com.pax.demo.municipal;

import java.util.UUID;

/** Complete durable state for a municipal operation. */
public final class OperationRecord {
    public enum Kind { RECHARGE, TICKET }
    /**
     * Both kinds share these stages, but validate forbids ISSUE_PENDING for recharges and
     * CHARGE_PENDING or CARD_PENDING for tickets.
     */
    public enum Stage {
        PAYMENT_PENDING,
        PAYMENT_VERIFIED,
        CHARGE_PENDING,
        CARD_PENDING,
        ISSUE_PENDING,
        PRINT_PENDING,
        COMPLETED,
        DECLINED
    }

    public final String id;
    public final Kind kind;
    public final String cardSerial;
    public final String mobile;
    public final long amount;
    public Stage stage;
    /**
     * Optional text fields start empty rather than null, because validate rejects null.
     */
    public String tracking = "";
    /**
     * -1 means no card balance has been recorded yet.
     */
    public long balance = -1;
    public String ticketId = "";
    public String ticketPayload = "";
    public boolean printAttempted;

    public OperationRecord(Kind kind, String cardSerial, String mobile, long amount) {
        // A random UUID (36 characters of hex digits and hyphens) fits the id pattern, and every
        // new operation starts awaiting payment.
        this(UUID.randomUUID().toString(), kind, cardSerial, mobile, amount, Stage.PAYMENT_PENDING);
    }

    public OperationRecord(String id, Kind kind, String cardSerial, String mobile, long amount, Stage stage) {
        // Ids are 16 to 80 ASCII letters, digits or hyphens.
        if (id == null || !id.matches("[A-Za-z0-9-]{16,80}")) {
            throw new IllegalArgumentException("Invalid operation reference");
        }
        // Accepts 1 through 1,000,000,000 inclusive; zero and negative amounts are rejected.
        if (amount <= 0 || amount > 1_000_000_000L) {
            throw new IllegalArgumentException("Invalid amount");
        }
        if (kind == null || stage == null) {
            throw new IllegalArgumentException("Missing operation type/state");
        }
        // Only recharges need a 4 to 64 digit hex card identifier; for a ticket it may be null,
        // and it is then stored as an empty string.
        if (kind == Kind.RECHARGE && (cardSerial == null || !cardSerial.matches("[0-9A-Fa-f]{4,64}"))) {
            throw new IllegalArgumentException("Invalid card identifier");
        }
        if (mobile != null && !mobile.isEmpty() && !UiFormat.validMobile(mobile)) {
            throw new IllegalArgumentException("Invalid mobile");
        }
        this.id = id;
        this.kind = kind;
        this.cardSerial = cardSerial == null ? "" : cardSerial;
        this.mobile = UiFormat.ascii(mobile);
        this.amount = amount;
        this.stage = stage;
    }

    public void verified(String ref, long verifiedAmount, String track) {
        // The id and amount are compared before the stage is checked, so a mismatched response
        // always fails with the mismatch message.
        if (!id.equals(ref) || amount != verifiedAmount || track == null || track.trim().isEmpty()) {
            throw new IllegalStateException("پاسخ تأیید با تراکنش و مبلغ درخواست‌شده تطبیق ندارد");
        }
        if (stage != Stage.PAYMENT_PENDING) {
            throw new IllegalStateException("Invalid verification transition");
        }
        // The 256-character limit applies to the untrimmed value, and the trimmed value is what
        // gets stored.
        if (track.length() > 256) {
            throw new IllegalStateException("Invalid tracking length");
        }
        tracking = track.trim();
        stage = Stage.PAYMENT_VERIFIED;
    }

    public void validate() {
        if (tracking == null || ticketId == null || ticketPayload == null
                || tracking.length() > 256 || ticketId.length() > 256 || ticketPayload.length() > 4096) {
            throw new IllegalStateException("Invalid persisted fields");
        }
        if (kind == Kind.RECHARGE && stage == Stage.ISSUE_PENDING) {
            throw new IllegalStateException("Recharge cannot issue a ticket");
        }
        if (kind == Kind.TICKET && (stage == Stage.CHARGE_PENDING || stage == Stage.CARD_PENDING)) {
            throw new IllegalStateException("Ticket cannot write a card");
        }
        // Every stage after payment, except DECLINED, needs the verified payment reference.
        if (stage != Stage.PAYMENT_PENDING && stage != Stage.DECLINED && tracking.trim().isEmpty()) {
            throw new IllegalStateException("Missing verified payment reference");
        }
        // From CARD_PENDING onward, a recharge must carry a balance of zero or more.
        if (kind == Kind.RECHARGE && (stage == Stage.CARD_PENDING || stage == Stage.PRINT_PENDING || stage == Stage.COMPLETED)
                && balance < 0) {
            throw new IllegalStateException("Missing recorded card balance");
        }
        if (kind == Kind.TICKET && (stage == Stage.PRINT_PENDING || stage == Stage.COMPLETED)
                && (ticketId.trim().isEmpty() || ticketPayload.trim().isEmpty())) {
            throw new IllegalStateException("Missing server-issued ticket");
        }
        // A print attempt may be recorded only in PRINT_PENDING or COMPLETED.
        if (printAttempted && stage != Stage.PRINT_PENDING && stage != Stage.COMPLETED) {
            throw new IllegalStateException("Invalid print stage");
        }
    }

    public boolean terminal() {
        return stage == Stage.COMPLETED || stage == Stage.DECLINED;
    }
}
