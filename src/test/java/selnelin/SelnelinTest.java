/*
 * Drives Selnelin end to end in the headless emulator by calling its commandAction as a user's key
 * presses would. A local HttpServer on a free port serves a feed with pictures, a text-only feed,
 * a small PNG and a redirect. Each screen is turned into plain text by text() and compared by
 * assertShows, which polls because feeds load on a background thread. Before each test every feed
 * is deleted, so indices start at 0.
 */
package selnelin;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

public class SelnelinTest {

    static HttpServer server;
    static String site;
    static Selnelin app;

    /**
     * PIC is replaced in start with the PNG's URL; the img tags are escaped markup in the
     * descriptions, one in double and one in single quotes, and ITEMS expects them dropped from
     * the text.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
            + "<title>Local</title><link>http://127.0.0.1/</link><description>A test feed</description>\n"
            + "<item><title>First story</title><link>http://127.0.0.1/1</link>\n"
            + "<description>First text &lt;img src=\"PIC\"&gt;</description></item>\n"
            + "<item><title>Second story</title><link>http://127.0.0.1/2</link>\n"
            + "<description>Second text &lt;img src='PIC'&gt;</description></item>\n</channel></rss>\n";

    /**
     * Holds non-ASCII letters, a numeric entity, &amp; and escaped tags; keepsTextOfFeed expects
     * them decoded and the tags removed.
     */
    static final String TEXT = "<rss version=\"2.0\"><channel><item><title>News – Café</title>"
            + "<link>http://127.0.0.1/3</link><description>It&#8217;s é &amp; more, &lt;b&gt;bold&lt;/b&gt; café"
            + "</description></item></channel></rss>";

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; site is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 image, so the expected "[image 3]" lines match its width.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("/feed", FEED.replace("PIC", site + "/pic.png").getBytes("UTF-8"));
        serve("/text", TEXT.getBytes("UTF-8"));
        serve("/pic.png", png.toByteArray());
        // Answers 302 with no body (length -1) and sends the client on to /feed.
        server.createContext("/moved", x -> {
            x.getResponseHeaders().set("Location", site + "/feed");
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.start();
        Phone.start();
        // Phone.start runs Selnelin, so the current MIDlet is the app whose fields the tests use.
        app = (Selnelin) MIDletBridge.getCurrentMIDlet();
    }

    static void serve(String path, byte[] body) {
        server.createContext(path, x -> {
            // The length sent must equal the bytes written, so bodies are passed as encoded bytes.
            x.sendResponseHeaders(200, body.length);
            OutputStream out = x.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void emptyList() {
        // commandAction does not look at the displayable, so the list is passed only to match a
        // real call.
        app.commandAction(app.delAllCmd, app.list);
        assertShows("Feeds");
    }

    /** What a screen shows: its title, then a line an element or item; labels before a '|'. */
    static String text(Displayable d) {
        StringBuffer s = new StringBuffer(d.getTitle());
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) s.append("\n").append(((List) d).getString(i));
        }
        // The instanceof test in the condition skips the loop for screens that are not forms.
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
            Item item = ((Form) d).get(i);
            if (item instanceof ImageItem) {
                // Images are shown by width only, so a picture line reads "[image 3]".
                s.append("\n[image ").append(((ImageItem) item).getImage().getWidth()).append("]");
            } else {
                String label = item.getLabel() == null ? "" : item.getLabel() + "|";
                // Any non-image item is taken as a StringItem; a String appended to a Form becomes
                // a StringItem with no label, so content lines have no '|'.
                s.append("\n").append(label).append(((StringItem) item).getText());
            }
        }
        return s.toString();
    }

    /** Waits up to ten seconds for the phone to show the expected screen. */
    static void assertShows(String expected) {
        String shown = "";
        // 100 tries of 100 ms make the ten seconds; the loop stops at the first match, and the
        // assert reports the last screen seen.
        for (int i = 0; i < 100 && !shown.equals(expected); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            Displayable d = Display.getDisplay(app).getCurrent();
            shown = d == null ? "" : text(d);
        }
        assertEquals(expected, shown);
    }

    /**
     * Goes through addCmd first, as a user would, so the form is reset before the fields are set.
     */
    static void add(String name, String url, boolean pictures) {
        app.commandAction(app.addCmd, app.list);
        app.name.setString(name);
        app.url.setString(url);
        app.pictures.setSelectedIndex(0, pictures);
        app.commandAction(app.okCmd, app.form);
    }

    static void read(int index) {
        app.list.setSelectedIndex(index, true);
        app.commandAction(List.SELECT_COMMAND, app.list);
    }

    /**
     * Each story shows as title|link, then its description with the img tag removed.
     */
    static final String ITEMS = "\nFirst story|http://127.0.0.1/1\nFirst text\nSecond story|http://127.0.0.1/2\nSecond text";

    @Test
    public void addsFeeds() {
        add("Local", site + "/feed", false);
        add("Other", site + "/text", true);
        assertShows("Feeds\nLocal\nOther");
    }

    @Test
    public void deletesFeed() {
        add("Local", site + "/feed", false);
        add("Other", site + "/text", true);
        app.list.setSelectedIndex(0, true);
        app.commandAction(app.delCmd, app.list);
        assertShows("Feeds\nOther");
        // After the first feed is deleted, index 0 must be Other's URL.
        assertEquals(site + "/text", app.db.getFeedURL(0));
    }

    @Test
    public void deletesAllAndAddsAgain() {
        add("Local", site + "/feed", false);
        app.commandAction(app.delAllCmd, app.list);
        assertShows("Feeds");
        add("Again", site + "/feed", false);
        assertShows("Feeds\nAgain");
        read(0);
        assertShows("Again" + ITEMS);
    }

    @Test
    public void readsFeed() {
        add("Local", site + "/feed", false);
        read(0);
        assertShows("Local" + ITEMS);
        // The news screen is passed because back is pressed there.
        app.commandAction(app.backCmd, Display.getDisplay(app).getCurrent());
        assertShows("Feeds\nLocal");
    }

    @Test
    public void readsPicturesWhenOn() {
        add("Pictures", site + "/feed", true);
        read(0);
        // The regex puts an image line before each text line, e.g. "\nFirst text" becomes
        // "\n[image 3]\nFirst text".
        assertShows("Pictures" + ITEMS.replaceAll("\n(\\w+ text)", "\n[image 3]\n$1"));
    }

    @Test
    public void followsRedirect() {
        add("Moved", site + "/moved", true);
        read(0);
        // The 302 is followed to /feed, so the screen matches the picture feed.
        assertShows("Moved" + ITEMS.replaceAll("\n(\\w+ text)", "\n[image 3]\n$1"));
    }

    @Test
    public void showsHttpError() {
        add("Missing", site + "/missing", false);
        read(0);
        // A 404 leaves a single line with the status under the title.
        assertShows("Missing\nHTTP error 404");
    }

    @Test
    public void keepsTextOfFeed() {
        add("Text", site + "/text", false);
        read(0);
        assertShows("Text\nNews – Café|http://127.0.0.1/3\nIt’s é & more, bold café");
    }
}
