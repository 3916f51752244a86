/*
 * Drives the emulated phone through Settings > Send Location and checks what leaves the program:
 * an HTTP post caught by a local PositionReceiver set up as the HTTP proxy, and an SMS written to
 * an outbox file. start() passes in the receiver, a contacts file and the outbox through system
 * properties and feeds the GPS, and only then starts the emulator, so the order of its steps
 * matters. settingsMenu, item and edit are also called from SpeedMonitorTest, which relies on
 * their behaviour. Every wait polls through Emulator.waitUntil rather than sleeping for a fixed
 * time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.PositionReceiver;

/** Settings > Send Location: Send HTTP and Send SMS, and the periodic sending it sets up. */
public class SendLocationTest {
    /**
     * One GPS line; the asserted post reads it as latitude, longitude, altitude 520, speed 5 and
     * course 45.
     */
    private static final String AT = "48.137200 11.575500 520 5 45\n";

    @Test
    public void sendHttpPostsFixWithUserAndSendSmsTextsItToChosenContact() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        // Only the name is kept. The file is removed so the program creates it, and waitForFile
        // treats the missing file as empty because length() is then 0.
        outbox.delete();
        // Ten copies of the same fix keep the GPS supplying that position while the test runs.
        PositionReceiver receiver = start(AT + AT + AT + AT + AT + AT + AT + AT + AT + AT, outbox);
        try {
            final NavigatorApp app = NavigatorApp.getInstance();
            SettingsMenu settings = settingsMenu();
            Emulator.select(settings, "System");
            Form system = (Form) Emulator.waitFor(SettingsScreen.class);
            // The account saved here is what the post carries: user alice and authorization
            // alice:secret.
            edit(system, "Username", "alice");
            edit(system, "Password", "secret");
            Emulator.command(system, "Save");
            // HTTP is enabled in Network settings before Send HTTP is used.
            enableHttp(settings);

            Emulator.select(settings, "Send Location");
            SendLocationForm form = (SendLocationForm) Emulator.waitFor(SendLocationForm.class);
            // Waits until the app's fix carries the fed latitude, so the position sent is the one
            // fed.
            waitForFix(app, 48.1372);
            Emulator.command(form, "Send HTTP");
            List<PositionReceiver.Post> posts = waitForPosts(receiver, 1);
            // The form coming back to the front marks the end of the send.
            Emulator.waitFor(SendLocationForm.class);
            PositionReceiver.Post post = posts.get(0);
            assertEquals("http://service.example/navigation/sendpos.php", post.url);
            assertEquals("alice", post.user);
            assertEquals("alice:secret", post.authorization);
            assertEquals(1, post.positions.size());
            // The timestamp differs on every run, so everything from " time=" on is cut before
            // comparing.
            assertEquals("48.1372 11.5755 alt=520 speed=5 course=45", post.positions.get(0).toString()
                    .replaceAll(" time=.*", ""));

            Emulator.command(form, "Contacts");
            // The list shows each contact as name, newline, number; the contacts file written by
            // start() holds Bob and Alice.
            Emulator.select(Emulator.waitFor(BackableList.class), "Alice\n+4917012345678");
            Emulator.waitFor(SendLocationForm.class);
            // Picking a contact fills the Phone Number field with that contact's number.
            assertEquals("+4917012345678", ((TextField) item(form, "Phone Number")).getString());
            Emulator.command(form, "Send SMS");
            // Send SMS opens a TextBox with the message, and its Send command writes to the
            // outbox.
            Emulator.command(Emulator.waitFor(TextBox.class), "Send");
            waitForFile(outbox);
            // Each outbox line is the number, a tab and the text, with coordinates to six
            // decimals.
            assertEquals("+4917012345678\tlat=48.137200,lon=11.575500,alt=520,speed=5,course=45\n",
                    new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        } finally {
            // The receiver is stopped even when an assertion fails.
            receiver.stop();
        }
    }

    /** Starts the program fed by the stand-ins and the phone's GPS with the given positions. */
    static PositionReceiver start(String positions, File outbox) throws Exception {
        // Contacts are tab-separated name and number lines, handed to the program through the
        // pim.contacts property.
        File contacts = File.createTempFile("contacts", ".txt");
        Files.write(contacts.toPath(), "Bob\t+4915112345678\nAlice\t+4917012345678\n".getBytes("UTF-8"));
        PositionReceiver receiver = new PositionReceiver(0, null);
        // The HTTP proxy is pointed at the receiver's port, so a request to service.example
        // arrives at the receiver.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(receiver.port()));
        // The feed and the properties are set before Emulator.start, so the started program sees
        // them.
        Emulator.feed(positions);
        System.setProperty("pim.contacts", contacts.getPath());
        System.setProperty("sms.outbox", outbox.getPath());
        Emulator.wipe();
        Emulator.start();
        // Starting navigation makes the GPS feed begin producing fixes.
        NavigatorApp.getInstance().startNavigation();
        return receiver;
    }

    /**
     * FIRE on the map view opens the main menu, and Settings is chosen from it; returns once the
     * settings menu is on screen.
     */
    static SettingsMenu settingsMenu() throws Exception {
        Emulator.press(NavigatorApp.getInstance().mapView, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Settings");
        return (SettingsMenu) Emulator.waitFor(SettingsMenu.class);
    }

    /** Settings > Network: Http Enable, Save. */
    static void enableHttp(SettingsMenu settings) throws Exception {
        Emulator.select(settings, "Network");
        Form network = (Form) Emulator.waitFor(NetworkSettings.class);
        // Row 0 of the Http choice is the enable option.
        ChoiceGroup http = (ChoiceGroup) item(network, "Http");
        http.setSelectedIndex(0, true);
        // Setting the selection from code does not notify the form's listener, so
        // notifyStateChanged makes the change count as the user's.
        http.notifyStateChanged();
        Emulator.command(network, "Save");
        // Waiting for the settings menu confirms that Save closed the form.
        Emulator.waitFor(SettingsMenu.class);
    }

    /**
     * Returns the first item whose label equals label, and a null label matches an unlabelled
     * item; when none matches, it throws an AssertionError that names the label and fails the
     * calling test.
     */
    static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            String shown = form.get(i).getLabel();
            if (label == null ? shown == null : label.equals(shown)) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Types the text into the field, as the user would. */
    static void edit(Form form, String label, String text) {
        TextField field = (TextField) item(form, label);
        field.setString(text);
        // Without this call the form's listener would not learn of the new text.
        field.notifyStateChanged();
    }

    /**
     * Polls until the app's current fix is within 1e-6 degrees of the latitude.
     */
    static void waitForFix(final NavigatorApp app, final double latitude) throws Exception {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return Math.abs(app.getFix().coordinates.latitude - latitude) < 1e-6;
            }
        });
    }

    /**
     * Returns the receiver's posts once at least count have arrived; the list may hold more.
     */
    static List<PositionReceiver.Post> waitForPosts(final PositionReceiver receiver, final int count)
            throws Exception {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return receiver.posts().size() >= count;
            }
        });
        return receiver.posts();
    }

    /**
     * Waits until the file has content; a missing file counts as empty.
     */
    static void waitForFile(final File file) throws Exception {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return file.length() > 0;
            }
        });
    }
}
