package selnelin;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * The news screen of one feed. Run in a thread of its own, it has RSSParser read the feed and
 * shows what the parser hands it, in order.
 */
public class News extends Form implements RSSformatter, Runnable {

    String url;
    boolean pics;

    public News(String name, String url, boolean pics) {
        super(name);
        this.url = url;
        this.pics = pics;
    }

    public void run() {
        followRedirect(url);
    }

    public void addTitle (String title, String link) {
        append(new StringItem(title, link));
    }

    public void addContent (String content) {
        append(content);
    }

    public void addImage (Image img) {
        append(img);
    }

    //read the feed from url into this screen, with the same pictures flag
    public void followRedirect(String url) {
        try {
            new RSSParser(this, url, pics);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
