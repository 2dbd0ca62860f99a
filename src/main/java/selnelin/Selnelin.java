/*
 * The MIDlet keeps its feeds in a FeedDatabase and shows them as a list of names. commandAction
 * handles every command from the list, the add form and the news screen. Each change to the feeds
 * is followed by showList, which builds the list anew from the database, so a list index and a
 * database index always name the same feed. Selecting a feed opens a News screen and starts it on
 * a thread of its own, so the feed is read outside the thread that called commandAction.
 */
package selnelin;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet that the phone starts: the feed list, a form to add a feed, and a news screen for
 * the feed selected.
 */
public class Selnelin extends MIDlet implements CommandListener {

    /**
     * Null until the first startApp; the check there makes the setup run once even if the platform
     * calls startApp again after pauseApp.
     */
    FeedDatabase db = null;
    /**
     * Replaced by each showList, so any index read from it is a position in db.getFeedNames.
     */
    List list;
    Form form = new Form("Add feed");
    TextField name = new TextField("Name", "", 64, TextField.ANY);
    TextField url = new TextField("URL", "http://", 256, TextField.URL);
    /**
     * A single-choice MULTIPLE group works as a checkbox; its index 0 is the pictures flag stored
     * with the feed.
     */
    ChoiceGroup pictures = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Pictures"}, null);

    Command addCmd = new Command("Add", Command.SCREEN, 1);
    Command delCmd = new Command("Delete", Command.SCREEN, 2);
    Command delAllCmd = new Command("Delete all", Command.SCREEN, 3);
    Command exitCmd = new Command("Exit", Command.EXIT, 4);
    /**
     * Commands are told apart by identity in commandAction; backCmd serves both the form and the
     * news screen, and both return to the list.
     */
    Command okCmd = new Command("OK", Command.OK, 1);
    Command backCmd = new Command("Back", Command.BACK, 2);

    public void startApp() {
        if (db == null) {
            db = new FeedDatabase("feeds");
            db.dump();
            form.append(name);
            form.append(url);
            form.append(pictures);
            form.addCommand(okCmd);
            form.addCommand(backCmd);
            form.setCommandListener(this);
            showList();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    private void showList() {
        // A new List each time, so added or deleted feeds never leave stale entries.
        list = new List("Feeds", Choice.IMPLICIT, db.getFeedNames(), null);
        list.addCommand(addCmd);
        list.addCommand(delCmd);
        list.addCommand(delAllCmd);
        list.addCommand(exitCmd);
        list.setCommandListener(this);
        Display.getDisplay(this).setCurrent(list);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == addCmd) {
            // The form object is reused, so its fields are reset before each add.
            name.setString("");
            url.setString("http://");
            pictures.setSelectedIndex(0, false);
            Display.getDisplay(this).setCurrent(form);
        } else if (c == okCmd) {
            // The name and URL go to the database as typed; no check is made here.
            db.addFeed(name.getString(), url.getString(), pictures.isSelected(0));
            showList();
        } else if (c == backCmd) {
            showList();
        } else if (c == delCmd) {
            // Valid only because the list was built from this database in the same order.
            db.delFeed(list.getSelectedIndex());
            showList();
        } else if (c == delAllCmd) {
            try {
                // A failure is only printed; the list is still rebuilt from whatever the store now
                // holds.
                db.del();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            showList();
        } else if (c == exitCmd) {
            try {
                // destroyApp does nothing, so this command is the only place that closes the
                // store.
                db.close();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND) {
            int i = list.getSelectedIndex();
            News news = new News(db.getFeedName(i), db.getFeedURL(i), db.getFeedImg(i));
            // Back on the news screen comes to this listener and so returns to the list.
            news.addCommand(backCmd);
            news.setCommandListener(this);
            // Shown before the thread starts, so items appear as the parser appends them.
            Display.getDisplay(this).setCurrent(news);
            new Thread(news).start();
        }
    }
}
