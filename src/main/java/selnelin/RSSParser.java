package selnelin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Single-pass RSS reader over HTTP. It reads one byte at a time and tracks tags, entities and
 * UTF-8 sequences by hand, sending titles, links, descriptions and optional images to the
 * formatter.
 */
public class RSSParser {

    RSSformatter formatter;

    /** Creates a new instance of RSSParser */
    public RSSParser(RSSformatter f, String url, boolean pics) throws IOException {
        // All fetching and parsing, including every formatter call, happens inside the
        // constructor. An IOException is dropped, so construction never fails on one.
        try {
            formatter = f; //keep a note so we can know where to send output to
            getNews(url, pics);
        } catch (IOException e) {
       }
    }

 private void getNews(String url, boolean pics) throws IOException {

        // declare HTTP connection items
        HttpConnection con = null;
        InputStream is = null;

        // define other working vars for processing class
        StringBuffer title = new StringBuffer();
        StringBuffer link = new StringBuffer();
        StringBuffer story = new StringBuffer();

        try {
            // open connection
            con = (HttpConnection)Connector.open(url);

            // set request method
            con.setRequestMethod(HttpConnection.GET);

                        // test response code
            int rc = con.getResponseCode();
            // Any code other than 200 ends the parse here. Codes 301 to 399 pass the Location
            // header to the formatter instead of following it; 300 and all others are sent as
            // content.
            if (rc != HttpConnection.HTTP_OK) {
                //if we got redirected then follow and see
                    if (rc > HttpConnection.HTTP_MULT_CHOICE && rc < HttpConnection.HTTP_BAD_REQUEST) {
                        formatter.followRedirect(con.getHeaderField("location"));
                    } else {
                        formatter.addContent("HTTP error " + rc);
                    }
                } else {
                    is = con.openInputStream();
                    int ch;
                    StringBuffer tag = new StringBuffer();
                    StringBuffer payload = new StringBuffer();
                    StringBuffer esc = new StringBuffer();
                    StringBuffer seq = new StringBuffer();
                    boolean intag = false;
                    boolean instory = false;
                    String place = "out";   //dodgy way to keep a track of what's being processed
                    boolean escp = false;
                    int unicode = 0;
                    int lastch = 0;
                    // State carried across bytes: tag gathers the current tag text, payload the
                    // text since the last tag, esc an entity name after '&', and seq the bytes of
                    // one UTF-8 character.
                    while ((ch = is.read()) != -1) {
                       boolean entity = false; //ch was decoded from an entity, not read as a byte
                       //turn a newline inside a title into a space
                       if(ch == 0x0a) {
                            // tag keeps the last tag opened until the next '<', so this covers
                            // text between <title> and the tag that follows it.
                            if (tag.toString().startsWith("title")) {
                                ch = 0x20;
                            }
                       }

                       if (escp == true) { //if we're processing an escape sequence
                            // An entity ended by a space. An unknown one is written back with its
                            // '&', so a lone ampersand is kept.
                            if (ch == 0x20) { //if we end up with a space then probably an ampersand on it's own
                                escp = false;
                                char e = unEsc(esc.toString());
                                if(e != 0) {
                                    payload.append(e);
                                } else {
                                    payload.append("&");
                                    payload.append(esc);
                                    payload.append(" ");
                                }
                                esc.delete(0, esc.length());
                            } else
                            if (ch == 0x3b) { //end of escape sequence but not a space.
                                char e = unEsc(esc.toString());
                                if (e == 0 && intag == false) { //an unknown one is written back with its '&', and the ';' follows as text
                                    payload.append("&");
                                    payload.append(esc);
                                }
                                esc.delete(0, esc.length());
                                // The decoded char replaces ch and goes through the switch below,
                                // so &lt; and &gt; open and close tags, and escaped HTML in a
                                // description is stripped like real markup. Decoding to '&' leaves
                                // escp set, so "&amp;lt;" is decoded again and ends as '<'.
                                if(e != '&') {
                                if (e != 0) ch = e; //return the char and continue - otherwise pass &amp; through.
                                escp = false;
                                entity = true;
                                }
                            } else {
                                esc.append((char)ch);
                            }
                        }
                        if (ch == 0x26) { //start of escape sequence
                            escp = true;
                        }

                        switch(ch){
                            case ' ':   //collapse runs of spaces into one
                                if (lastch != 0x20) {
                                    payload.append((char)ch);
                                }
                                lastch = ch;
                                break;
                            case '[':
                                // On "<![CDATA[" the tag is dropped and tag mode is left. CDATA
                                // content is then read as plain text, with any markup in it
                                // treated as tags; the ']' characters are discarded.
                                if (tag.toString().startsWith("!CDATA")) {
                                    intag = false;
                                    tag.delete(0, tag.length());
                                 }
                                break;
                            case ']':   //end of CDATA
                                break;
                            case '<':   //open HTML tag
                                intag = true;
                                tag.delete(0, tag.length());
                                if(escp == true) { //flush an unfinished escape sequence before the tag
                                    escp = false;
                                    char e = unEsc(esc.toString());
                                        if (e != 0) {
                                            payload.append(e);
                                        } else {
                                            payload.append("&");
                                            payload.append(esc);
                                        }
                                    esc.delete(0, esc.length());
                                }
                                break;
                            case '>':   //Close HTML tag
                               intag = false;
                        // Tags match by prefix, so attributes don't matter. "/item" must be tested
                        // before the general "/" branch.
                        if (tag.toString().startsWith("item")) {
                                    instory = true;
                                    payload.delete(0, payload.length());
                                }
                                else if (tag.toString().startsWith("title")) {
                                    payload.delete(0, payload.length());
                                    place = "title";
                                }
                                else if (tag.toString().startsWith("link")) {
                                    payload.delete(0, payload.length());
                                    place = "link";
                                }
                                else if (tag.toString().startsWith("description")) {
                                    payload.delete(0, payload.length());
                                    place = "description";
                                }
                                else if(tag.toString().startsWith("/item")) {
                                    instory = false;
                                    formatter.addContent(story.toString().trim());
                                    title.delete(0, title.length());
                                    link.delete(0, link.length());
                                    story.delete(0, story.length());
                                    payload.delete(0, payload.length());
                                }
                                else if(tag.toString().startsWith("/")) {
                            // Any closing tag, including those from escaped HTML, moves the text
                            // gathered so far into the current field. A description is therefore
                            // built from the pieces between tags.
                            if (place.equals("title") && instory == true) {
                                        title.append(payload);
                                    }
                                    if (place.equals("link") && instory == true) {
                                        link.append(payload);
                                        // The title must come before the link in an item, because
                                        // addTitle is called when the link closes, with whatever
                                        // title was gathered by then.
                                        formatter.addTitle(title.toString().trim(), link.toString());
                                    }
                                    if (place.equals("description") && instory == true) {
                                        story.append(payload);
                                    }
                                    payload.delete(0, payload.length());
                                }

                                if (tag.toString().startsWith("/title") ) {
                                    place = "";
                                } else if (tag.toString().startsWith("/link") ) {
                                    place = "";
                                } else if (tag.toString().startsWith("/description") ) {
                                    place = "";
                                }
                                // Spaces never reach tag, so "<img src=...>" arrives as
                                // "imgsrc=...". The URL is taken from between the quotes, double or
                                // single, after the first '='; without quotes it runs to the end of
                                // the tag, as '>' never gets into tag.
                                if (pics == true && tag.toString().startsWith("imgsrc") ) {
                                    int s1 = tag.toString().indexOf('=') + 1;
                                    char q = (s1 < tag.length()) ? tag.charAt(s1) : '>';
                                    if (q == '"' || q == '\'') s1++; else q = '>';
                                    int s2 = tag.toString().indexOf(q, s1);
                                    if (s2 < 0) s2 = tag.length();
                                    String imgurl = tag.toString().substring(s1, s2);
                                    getImg(imgurl);
                                }

                               break;
                            default:    //everything else
                                //first we sort out character encoding. If the chars are UTF then concat them until
                                //there is a full code-extended char then can convert to the "proper" UTF8.
                                if (ch >= 194 && entity == false) {
                                    // UTF-8 lead bytes: 194 to 223 (0xC2-0xDF) start a two-byte
                                    // character, 224 to 239 a three-byte one and 240 and up a
                                    // four-byte one. Each byte is stored as one char in seq. For
                                    // example, 0xC3 0xA9 gives a two-char seq that unUtf turns into "é".
                                    if (ch >= 240) {
                                        unicode = 4;
                                    } else if (ch >= 224) {
                                        unicode = 3; // expect 3 bytes for a round trip translation
                                    } else unicode = 2; //expect 2 bytes..
                                    seq.append(((char)ch));
                                } else
                                      if (ch >= 128 && unicode > 0) { //these are extended UTF8 codes
                                         seq.append(((char)ch));
                                         if (seq.length() == unicode) {
                                             unicode = 0;
                                             payload.append(unUtf(seq.toString()));
                                             seq.delete(0, seq.length());
                                             lastch = ch;
                                         }
                                      } else
                                      //and now on to anything else...
                                      if (intag == true) {
                                            tag.append((char)(ch));
                                      } else if (escp == false) {
                                            // Text is kept only outside tags and while no entity
                                            // is being gathered.
                                            payload.append((char)(ch));
                                            lastch = ch;
                                      }
                                break;

                            }
                        }
                }
        } catch (IOException e) {
            formatter.addContent(e.toString());
            e.printStackTrace();
        } finally {
            // close the stream and connection, after a read error too
            if (is != null) is.close();
            if (con != null) con.close();
        }
    }

    //convert HTML escape codes to chars
    private char unEsc (String in) {
        char out = 0;
        // Matching is by prefix and in this order, so any name starting with "h" becomes a space.
        // Unknown names give 0.
        if(in.startsWith("quot"))   out = 0x22;
        else if(in.startsWith("excl")) out = 0x21;
        else if(in.startsWith("quot")) out = 0x22;
        else if(in.startsWith("pound")) out = 0xa3;
        else if(in.startsWith("dollar")) out = 0x24;
        else if(in.startsWith("percnt")) out = 0x25;
        else if(in.startsWith("caret")) out = 0x5e;
        else if(in.startsWith("amp")) out = 0x26;
        else if(in.startsWith("lpar")) out = 0x28;
        else if(in.startsWith("rpar")) out = 0x29;
        else if(in.startsWith("lt")) out = 0x3c;
        else if(in.startsWith("gt")) out = 0x3e;
        else if(in.startsWith("apos")) out = 0x27;
        else if(in.startsWith("nbsp")) out = 0x20;
        else if(in.startsWith("comma")) out = 0x2c;
        else if(in.startsWith("period")) out = 0x2e;
        else if(in.startsWith("colon")) out = 0x3a;
        else if(in.startsWith("semi")) out = 0x3b;
        else if(in.startsWith("dash")) out = 0x2d;
        else if(in.startsWith("mdash")) out = 0x2d;
        else if(in.startsWith("ndash")) out = 0x2d;
        else if(in.startsWith("middot")) out = 0x2e;
        else if(in.startsWith("rsquo")) out = 0x27;
        else if(in.startsWith("rdquo")) out = 0x22;
        else if(in.startsWith("lsquo")) out = 0x27;
        else if(in.startsWith("ldquo")) out = 0x22;
        else if(in.startsWith("link")) out = 0x20; //these are HTML tags that OFTEN
        else if(in.startsWith("h")) out = 0x20;   //appear as "raw" text
        else if(in.startsWith("#")) {
            // "#39" is decimal 39. "#x27" and "#x2014" drop the x and parse as hex. A hex form of
            // any other length keeps its x, fails to parse and gives 0.
            int radx = 10;
            String num = in.substring(1);
            if(num.length() == 3) {
                if(num.startsWith("x")) {
                    num = num.substring(1);
                    radx = 16;
                }
            }
            if(num.length() == 5) {
                if(num.startsWith("x")) {
                    num = num.substring(1);
                    radx = 16;
                }
             }
             try {
                out = (char)Integer.parseInt(num, radx);
             } catch(NumberFormatException e) {
             }
        }
        return out;
    }

    //try to convert UTF8 extended chars into Text
    private String unUtf (String in) {
        // Each char 0 to 255 in the string is one byte as it came, which is ISO-8859-1. Returns
        // null if decoding throws.
        String out = null;
         try {
            byte utf[] = in.getBytes("ISO-8859-1");
            out = new String(utf, "UTF-8");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    //download an image....
    private void getImg (String url)  throws IOException {
        HttpConnection con = null;
        DataInputStream is = null;
        try {
            con = (HttpConnection) Connector.open(url);
            // The image is read only when the server sends a positive Content-Length; an unknown
            // (-1) or zero length skips it.
            int len = (int)con.getLength();
            if (len > 0) {
                is = con.openDataInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int remaining = len;
                int n;
                // Reads at most 1024 bytes per call and never past len; for len 2500 that is
                // typically 1024, 1024 and 452. A stream that ends early raises EOFException and
                // no image is added.
                while (remaining > 0 && (n = is.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                    buf.write(chunk, 0, n);
                    remaining -= n;
                }
                if (remaining > 0) {
                    throw new EOFException();
                }
                byte[] data = buf.toByteArray();
                formatter.addImage(Image.createImage(data, 0, data.length));
            }
        } catch (Exception e) {
            // Every failure, an undecodable image included, is only printed and the feed parse
            // goes on.
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (con != null) con.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



}
