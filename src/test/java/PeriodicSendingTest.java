/*
 * Turns Send Location on with a 1 s tracking interval and a 3 s sending interval over a 40-point
 * track, and checks that a later HTTP post batches consecutive fixes. It then switches the type so
 * that sends go to the outbox file and waits for that file. Next it exits the emulator, deletes
 * the file and starts the app again. The first SMS after the restart must carry the saved number
 * and format, and the post count must not grow, which shows the settings survived the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import standin.PositionReceiver;

/** Send Location enabled: fixes collected at the tracking interval and sent at the sending interval. */
public class PeriodicSendingTest {
    @Test
    public void enabledSendingPostsCollectedFixesThenTextsThemAndKeepsSettingsOverRestart() throws Exception {
        StringBuilder track = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            // Latitudes run 48.100, 48.101, ... 48.139, so consecutive fixes differ by exactly
            // 0.001.
            track.append(48.1 + i / 1000.0).append(" 11.5 500 3 90\n");
        }
        File outbox = File.createTempFile("outbox", ".txt");
        // The file is deleted so that its appearance marks the first SMS.
        outbox.delete();
        PositionReceiver receiver = SendLocationTest.start(track.toString(), outbox);
        try {
            SettingsMenu settings = SendLocationTest.settingsMenu();
            SendLocationTest.enableHttp(settings);
            Emulator.select(settings, "Send Location");
            Form form = (Form) Emulator.waitFor(SendLocationForm.class);
            ChoiceGroup tracking = (ChoiceGroup) SendLocationTest.item(form, "Tracking");
            tracking.setSelectedIndex(0, true);
            tracking.notifyStateChanged();
            SendLocationTest.edit(form, "Tracking Interval [s]", "1");
            SendLocationTest.edit(form, "Sending Interval [s]", "3");
            Emulator.command(form, "Save");

            // the first post carries the one fix queued on enabling; the next ones collect several
            PositionReceiver.Post post = SendLocationTest.waitForPosts(receiver, 2).get(1);
            assertTrue(post.toString(), post.positions.size() >= 2);
            // Every step must be 0.001, so no track point between collected fixes was skipped or
            // repeated.
            for (int i = 1; i < post.positions.size(); i++) {
                double step = post.positions.get(i).lat - post.positions.get(i - 1).lat;
                assertEquals(post.toString(), 0.001, step, 1e-7);
            }

            Emulator.select(settings, "Send Location");
            form = (Form) Emulator.waitFor(SendLocationForm.class);
            ChoiceGroup type = (ChoiceGroup) SendLocationTest.item(form, "Type");
            // Type index 1 is the choice whose sends go to the outbox file.
            type.setSelectedIndex(1, true);
            type.notifyStateChanged();
            SendLocationTest.edit(form, "Phone Number", "+4917012345678");
            Emulator.command(form, "Save");
            SendLocationTest.waitForFile(outbox);

            Emulator.command(settings, "Back");
            Emulator.command(Emulator.waitFor(MainMenu.class), "Back");
            Emulator.exit();
            // The post count before the restart; equality after it shows that only SMS sending
            // resumed.
            int sent = receiver.posts().size();
            outbox.delete();
            Emulator.start();
            NavigatorApp.getInstance().startNavigation();
            SendLocationTest.waitForFile(outbox);
            String sms = new String(Files.readAllBytes(outbox.toPath()), "UTF-8").split("\n")[0];
            // The latitude digits are left open because the current point depends on how far the
            // track has advanced.
            assertTrue(sms, sms.matches("\\+4917012345678\tlat=48\\.1[0-9]+,lon=11\\.500000,alt=500,speed=3,course=90"));
            assertEquals(sent, receiver.posts().size());
        } finally {
            receiver.stop();
        }
    }
}
