/*
 * Receives parsed feed output: titles with links, story text, images and redirect targets.
 */
package selnelin;

import javax.microedition.lcdui.Image;

public interface RSSformatter {
    public void addTitle (String title, String link);
    public void addContent (String content);
    public void addImage (Image img);
    public void followRedirect(String url);
}
