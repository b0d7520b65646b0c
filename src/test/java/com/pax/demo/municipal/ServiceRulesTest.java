/*
 * Runs the operation journal on the app's file storage and the API client against the host's
 * server.
 */
package com.pax.demo.municipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pax.demo.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** The journal and the server answers, on the app's own storage and HTTPS client. */
public class ServiceRulesTest extends JobTestBase {
    @Test public void journalKeepsOnePendingOperationAndRefusesACorruptFile() throws Exception {
        OperationJournal journal = new OperationJournal(RuntimeEnvironment.getApplication());
        assertNull(journal.load());
        OperationRecord first = new OperationRecord(OperationRecord.Kind.TICKET, null, "", 12_000);
        journal.save(first);
        assertEquals(first.id, journal.load().id);
        // The journal holds one unfinished record: a second save and clearCompleted both throw
        // until the first is marked DECLINED.
        assertThrows(IllegalStateException.class, () -> journal.save(new OperationRecord(OperationRecord.Kind.TICKET, null, "", 12_000)));
        assertThrows(IllegalStateException.class, journal::clearCompleted);
        first.stage = OperationRecord.Stage.DECLINED;
        journal.save(first);
        journal.clearCompleted();
        assertNull(journal.load());
        journal.save(new OperationRecord(OperationRecord.Kind.TICKET, null, "", 12_000));
        // Any non-empty file carrying version 1 is overwritten with version 2, and a fresh journal
        // then refuses to load it.
        for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles())
            if (f.isFile() && f.length() > 0 && new String(Files.readAllBytes(f.toPath())).contains("\"version\":1"))
                Files.write(f.toPath(), "{\"version\":2}".getBytes());
        assertThrows(IllegalStateException.class, new OperationJournal(RuntimeEnvironment.getApplication())::load);
    }

    @Test public void apiTellsAnUnknownCardFromAMissingRouteAndAWrongKey() throws Exception {
        start(true);
        MunicipalApi api = new MunicipalApi(activity);
        // An unknown card comes back as unregistered rather than as an error; CARD-100 holds
        // 150,000.
        assertFalse(api.getCard("CARD-999").registered);
        assertEquals(150_000, api.getCard("CARD-100").balance);
        OperationRecord r = new OperationRecord(OperationRecord.Kind.RECHARGE, "4A1B2C3D", "", 50_000);
        r.verified(r.id, 50_000, "778899001122");
        // The stage is set by hand after verification, so chargeCard gets a record that is already
        // verified.
        r.stage = OperationRecord.Stage.CHARGE_PENDING;
        // No approved payment stands behind this tracking code: the server refuses the charge.
        Exception refused = assertThrows(Exception.class, () -> api.chargeCard(r));
        assertTrue(refused.getMessage(), refused.getMessage().contains("409"));
        host.server.recordPayment(r.id, 50_000, true, "778899001122");
        assertEquals(50_000, api.chargeCard(r).balance);
        // Charging twice with the same record still gives 50,000, and the server holds 50,000, so
        // a repeat does not add.
        assertEquals(50_000, api.chargeCard(r).balance);
        assertEquals(Long.valueOf(50_000), host.server.balance("4A1B2C3D"));
        // A wrong citizen key, saved and reloaded, makes the same client get 401.
        Map<String, String> m = new LinkedHashMap<>(TerminalConfig.profile().values());
        m.put("CITIZEN_KEY", "not-the-key");
        TerminalConfig.settings().update(new DeploymentProfile(m));
        TerminalConfig.reload();
        Exception denied = assertThrows(Exception.class, () -> api.getCard("CARD-100"));
        assertTrue(denied.getMessage(), denied.getMessage().contains("401"));
        // With the server stopped, the health check throws.
        host.server.stop();
        assertThrows(Exception.class, api::healthCheck);
    }
}
