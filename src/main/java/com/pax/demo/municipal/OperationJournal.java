/*
 * Keeps at most one OperationRecord as a versioned JSON file in the app's private files directory,
 * written through AtomicFile. load parses the file and validates the record. save refuses to
 * replace a different record that is still unfinished, then writes the whole file. clearCompleted
 * deletes the file only when the stored record is terminal or there is none. All three methods
 * lock the journal, and save and clearCompleted call load first, so an unreadable or invalid file
 * makes them throw instead of overwriting or deleting it.
 */
package com.pax.demo.municipal;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Persists the single active municipal operation. {@link AtomicFile}
 * replaces the whole file, so a failed save leaves the previous copy intact.
 */
public final class OperationJournal {

    private final AtomicFile active;

    public OperationJournal(Context context) {
        active = new AtomicFile(new File(context.getFilesDir(), "municipal-pending-v1.json"));
    }

    public synchronized OperationRecord load() throws Exception {
        final byte[] bytes;
        try {
            // A missing file means there is no pending operation, and load returns null.
            bytes = active.readFully();
        } catch (FileNotFoundException missing) {
            return null;
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // Any version other than 1 throws and leaves the file untouched.
        if (json.getInt("version") != 1) {
            throw new IllegalStateException("نسخه پرونده پیگیری ناشناخته است؛ پرونده حذف نشد");
        }
        OperationRecord record = new OperationRecord(
                json.getString("id"),
                OperationRecord.Kind.valueOf(json.getString("kind")),
                json.optString("card"),
                json.optString("mobile"),
                json.getLong("amount"),
                OperationRecord.Stage.valueOf(json.getString("stage")));
        record.tracking = json.optString("tracking");
        // An absent balance becomes -1, the same "not recorded" value a new record starts with.
        record.balance = json.optLong("balance", -1);
        record.ticketId = json.optString("ticketId");
        record.ticketPayload = json.optString("ticketPayload");
        record.printAttempted = json.optBoolean("printAttempted");
        // The restored fields must agree with the stage; for example, a stored recharge at
        // COMPLETED with balance -1 is rejected here.
        record.validate();
        return record;
    }

    public synchronized void save(OperationRecord record) throws Exception {
        record.validate();
        OperationRecord existing = load();
        // Saving the same id replaces it freely as the stage moves on; a new id is accepted only
        // after the stored operation has reached COMPLETED or DECLINED.
        if (existing != null
                && !existing.id.equals(record.id)
                && !existing.terminal()) {
            throw new IllegalStateException("ابتدا تراکنش در انتظار پیگیری را تعیین تکلیف کنید");
        }
        JSONObject json = new JSONObject();
        json.put("version", 1);
        json.put("id", record.id);
        json.put("kind", record.kind.name());
        json.put("card", record.cardSerial);
        json.put("mobile", record.mobile);
        json.put("amount", record.amount);
        json.put("stage", record.stage.name());
        json.put("tracking", record.tracking);
        json.put("balance", record.balance);
        json.put("ticketId", record.ticketId);
        json.put("ticketPayload", record.ticketPayload);
        json.put("printAttempted", record.printAttempted);

        FileOutputStream output = active.startWrite();
        try {
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite swaps in the new content; on failure failWrite discards the partial
            // write, leaving the previous file intact, and the error is rethrown to the caller.
            active.finishWrite(output);
        } catch (Exception error) {
            active.failWrite(output);
            throw error;
        }
    }

    public synchronized void clearCompleted() throws Exception {
        OperationRecord record = load();
        if (record != null && !record.terminal()) {
            throw new IllegalStateException("تراکنش مالی ناتمام قابل حذف نیست");
        }
        active.delete();
    }
}
