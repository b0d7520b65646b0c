/*
 * Start command for this repository (see README): runs the app under Robolectric with the
 * stand-ins, starting MunicipalMainActivity on its home screen, prints each screen's visible text
 * and reads what the user does from standard input, one command per line.
 */
package com.pax.demo.host;

import android.graphics.Bitmap;

import com.pax.demo.municipal.MunicipalMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowNeptuneLiteUser.class)
public class Launcher {
    private static final String HELP = "commands: tap <text> | field <caption> | type <text> | card | remove | swipe | pin <digits>"
            + " | psp approve|decline | paper out|in | back | wait <seconds> | printed | server | screen | quit";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = Host.start(RuntimeEnvironment.getApplication(), !"phone".equals(System.getProperty("launcher.device")));
        boolean payment = !"false".equals(System.getProperty("launcher.payment", "true"));
        String admin = System.getProperty("launcher.admin", "launcher-admin-2026");
        // An empty password starts a fresh terminal, with nothing enrolled, for the installer.
        if (!admin.isEmpty()) host.enroll(RuntimeEnvironment.getApplication(), admin, payment);
        Terminal.Card card = new Terminal.Card(new byte[] {0x4A, 0x1B, 0x2C, 0x3D}, new byte[] {-1, -1, -1, -1, -1, -1}, 30_000);
        host.server.card(card.serialHex()).balance = 30_000;
        System.out.println("server " + host.server.baseUrl() + " • citizen key " + host.server.citizenKey()
                + (admin.isEmpty() ? " • nothing enrolled" : " • admin password " + admin
                + " • payment app " + (payment ? "configured" : "not configured")) + " • card " + card.serialHex());
        System.out.println(HELP);
        ActivityController<MunicipalMainActivity> controller = Robolectric.buildActivity(MunicipalMainActivity.class).setup();
        MunicipalMainActivity activity = controller.get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printedShown = 0;
        String shown = "";
        for (String line = ""; line != null; line = in.readLine()) {
            if (!line.isEmpty()) System.out.println("> " + line.trim());
            String[] cmd = line.trim().split(" ", 2);
            String arg = cmd.length > 1 ? cmd[1].trim() : "";
            boolean done = true;
            switch (cmd[0]) {
                case "": break;
                case "tap": done = Host.tap(arg); break;
                case "type": done = Host.type(arg); break;
                case "field": done = Host.field(arg); break;
                case "card": host.terminal.present(card); break;
                case "remove": host.terminal.removeCard(); break;
                case "swipe": host.terminal.swipe(); break;
                case "pin": host.terminal.typePin(arg); break;
                case "paper": host.terminal.paper("in".equals(arg)); break;
                case "psp": done = host.psp.answer(activity, "approve".equals(arg)); break;
                case "back": activity.onBackPressed(); break;
                case "wait": Host.waitFor("\u0000", (long) (Double.parseDouble(arg) * 1000)); break;
                case "printed": printedShown = 0; break;
                case "server": System.out.println("server balance " + card.serialHex() + ": " + host.server.balance(card.serialHex())
                        + " • CARD-100: " + host.server.balance("CARD-100") + " • tickets: " + host.server.ticketCount()
                        + " • card chip balance: " + card.balance(1)); break;
                case "screen": shown = ""; break;
                case "quit": controller.pause().stop().destroy(); host.stop(); return;
                default: System.out.println(HELP);
            }
            if (!done) System.out.println("(nothing to do for: " + line.trim() + ")");
            Host.waitFor("\u0000", 1500);
            if (host.psp.request(activity) != null) System.out.println("[payment app is asking: psp approve | psp decline]");
            List<Object> printed = host.terminal.printed();
            for (; printedShown < printed.size(); printedShown++) {
                Object p = printed.get(printedShown);
                System.out.println("[printer] " + (p instanceof Bitmap ? "image " + ((Bitmap) p).getWidth() + "x" + ((Bitmap) p).getHeight() : p));
            }
            String screen = String.join("\n  ", Host.texts());
            if (!screen.equals(shown)) System.out.println("---- screen ----\n  " + screen);
            shown = screen;
        }
        controller.pause().stop().destroy();
        host.stop();
    }
}
