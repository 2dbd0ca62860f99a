/*
 * Keeps a list of feeds, each a name, a URL and a pictures flag, as records in one MIDP record
 * store. Every record is written as writeUTF, writeUTF, writeBoolean, and one marker record named
 * "recordstore" is added when the store is first found empty. Readers enumerate the records, skip
 * ahead to the marker, and count feed indexes over the records met after it, going forward or, if
 * none follow, backward. getSize reports the record count less the marker, and the read and delete
 * methods return early when it is zero. close or del closes the store, so either one ends use of
 * it.
 */
package selnelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class FeedDatabase {

    /**
     * The one open store that every method reads and writes; it stays null with the no-argument
     * constructor, and del replaces it with a newly opened store.
     */
    RecordStore rs = null;
    /** Creates a new instance of FeedDatabase */
    public FeedDatabase() {
    }

    /**
     * The marker is added only when the opened store holds no records, so reopening a store that
     * already has feeds leaves its contents as they are.
     */
    public FeedDatabase(String fileName) {
        int siz = 0;
        try {
            rs = RecordStore.openRecordStore(fileName, true); //true = create
            siz = rs.getNumRecords();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (siz == 0) {
            ByteArrayOutputStream b_out = new ByteArrayOutputStream();
            DataOutputStream d_out = new DataOutputStream(b_out);
        try {
            d_out.writeUTF("recordstore");  //if name = "recordstore" then it is a marker or dummy record
            d_out.writeUTF( "global settings go here");
            // The marker has the same three-field layout as a feed, so readers can parse it like
            // any other record.
            d_out.writeBoolean(false);   
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte b[] = b_out.toByteArray();
            try {   //create the marker record
                rs.addRecord(b, 0, b.length);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The store is deleted only when it holds no records at all, not even the marker; a store
     * holding just the marker is kept on the device.
     */
    public void close() throws RecordStoreNotOpenException, RecordStoreException {
        if(rs.getNumRecords() == 0) {
            String fileName = rs.getName();
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(fileName);
        } else {
            rs.closeRecordStore();
        }
    }

    /**
     * Appends one record and lets the store assign its ID. The name is not checked, so a feed
     * named "recordstore" looks like a marker and readers stop at whichever such record they meet
     * first; del relies on this method to write the real marker.
     */
    public synchronized void addFeed(String name, String url, boolean pictures) {
        ByteArrayOutputStream b_out = new ByteArrayOutputStream();
        DataOutputStream d_out = new DataOutputStream(b_out);

         try {
            d_out.writeUTF(name);
            d_out.writeUTF(url);
            d_out.writeBoolean(pictures);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte b[] = b_out.toByteArray();
            try {
                rs.addRecord(b, 0, b.length);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
    }

    /**
     * Prints every record, marker included, as its raw bytes turned into a String, so the two-byte
     * length prefixes that writeUTF puts before each string appear in the output too.
     */
    public synchronized void dump() {
    String e = "";
    if (getSize() == 0)  return;
        try {
            RecordEnumeration re = enumerate();

            while ( re.hasNextElement() ) {
                e = new String(re.nextRecord());
                System.out.println("e:"+e);
             }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Elements stay null where reading stops early; for example, if no record is named
     * "recordstore", nextRecord throws once the records run out and the catch leaves the array
     * unfilled.
     */
    public synchronized String[] getFeedNames() {
        int i = 0;
        boolean found = false;
        String n = null;
        String e = null;
        boolean p = false;

        // The length comes from getSize, which is the record count minus the marker, and is -1 for
        // a store with no records at all.
        String s[] = new String[Math.max(getSize(), 0)];
        // Only the marker is stored, so the empty array comes back without enumerating.
        if (getSize() == 0)  return s;

        try {
            RecordEnumeration re = enumerate();

            // Without a comparator the enumeration order is left to the platform, so feed
            // positions are counted from the marker rather than from the first record.
            while (found == false) {
                byte[] ba = re.nextRecord();
                DataInputStream dis;
                dis = new DataInputStream(new ByteArrayInputStream(ba));
                n = dis.readUTF();
                e = dis.readUTF();
                p = dis.readBoolean();
                if (n.equals("recordstore")) found = true;
                }

            // If the marker was the last record met going forward, the feeds are read by stepping
            // back with previousRecord instead.
            if(re.hasNextElement()) {
                while ( re.hasNextElement() ) {
                    byte[] ba = re.nextRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    s[i] = n;
                    i++;
                }
            } else {
                while ( re.hasPreviousElement() ) {
                    byte[] ba = re.previousRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    s[i] = n;
                    i++;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Returns the name at position idx in the same walk as getFeedNames. "error" comes back when
     * only the marker is stored, when idx is negative or past the last feed, or when reading
     * fails, so a feed really named "error" can't be told apart.
     */
    public synchronized String getFeedName(int idx) {
        int i = 0;
        boolean found = false;
        String n = null;
        String e = null;
        boolean p = false;

        if (getSize() == 0)  return "error";

        try {
            RecordEnumeration re = enumerate();

            while (found == false) {
                byte[] ba = re.nextRecord();
                DataInputStream dis;
                dis = new DataInputStream(new ByteArrayInputStream(ba));
                n = dis.readUTF();
                e = dis.readUTF();
                p = dis.readBoolean();
                if (n.equals("recordstore")) found = true;
                }

            if(re.hasNextElement()) {
                while ( re.hasNextElement() ) {
                    byte[] ba = re.nextRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    if(i == idx)  {
                        return n;
                    }
                    i++;
                }
            } else {
                while ( re.hasPreviousElement() ) {
                    byte[] ba = re.previousRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    if(i == idx)  {
                        return n;
                    }
                    i++;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error";
    }


    /**
     * Same walk as getFeedName but returns the URL; each record's name is still read first because
     * the writeUTF fields must be read in order.
     */
    public synchronized String getFeedURL(int idx) {
        int i = 0;
        boolean found = false;
        String n = null;
        String e = null;
        boolean p = false;

        if (getSize() == 0)  return "error";
        try {
            RecordEnumeration re = enumerate();

            while (found == false) {
                byte[] ba = re.nextRecord();
                DataInputStream dis;
                dis = new DataInputStream(new ByteArrayInputStream(ba));
                n = dis.readUTF();
                e = dis.readUTF();
                p = dis.readBoolean();
                if (n.equals("recordstore")) found = true;
                }

            if(re.hasNextElement()) {
                while ( re.hasNextElement() ) {
                    byte[] ba = re.nextRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    if(i == idx)  {
                        return e;
                    }
                    i++;
                }
            } else {
                while ( re.hasPreviousElement() ) {
                    byte[] ba = re.previousRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    if(i == idx)  {
                        return e;
                    }
                    i++;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error";
    }

    /**
     * Returns false for a missing feed or a read error as well, so the result alone doesn't tell
     * these apart from a stored false.
     */
    public synchronized boolean getFeedImg(int idx) {
        int i = 0;
        boolean found = false;
        String n = null;
        String e = null;
        boolean p = false;

        if (getSize() == 0)  return false;
        try {
            RecordEnumeration re = enumerate();

            while (found == false) {
                byte[] ba = re.nextRecord();
                DataInputStream dis;
                dis = new DataInputStream(new ByteArrayInputStream(ba));
                n = dis.readUTF();
                e = dis.readUTF();
                p = dis.readBoolean();
                if (n.equals("recordstore")) found = true;
                }

            if(re.hasNextElement()) {
                while ( re.hasNextElement() ) {
                    byte[] ba = re.nextRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    if(i == idx)  {
                        return p;
                    }
                    i++;
                }
            } else {
                while ( re.hasPreviousElement() ) {
                    byte[] ba = re.previousRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    if(i == idx)  {
                        return p;
                    }
                    i++;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Positions count as in getFeedName; when idx matches no feed nothing is deleted.
     */
    public synchronized void delFeed (int idx) {
        int i = 0;
        boolean found = false;
        String n = null;
        String e = null;
        boolean p = false;
        int id = 0;

        if (getSize() == 0)  return;
        try {
            RecordEnumeration re = enumerate();

            while (found == false) {
                byte[] ba = re.nextRecord();
                DataInputStream dis;
                dis = new DataInputStream(new ByteArrayInputStream(ba));
                n = dis.readUTF();
                e = dis.readUTF();
                p = dis.readBoolean();
                if (n.equals("recordstore")) found = true;
                }

            if(re.hasNextElement()) {
                while ( re.hasNextElement() ) {
                    byte[] ba = re.nextRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    // The enumeration was made with keepUpdated false, so the delete doesn't
                    // change what it returns; the loop goes on, but i has passed idx, so no other
                    // record is deleted.
                    if(i == idx)  {
                        // Only the second call's result is kept and deleted; the first is
                        // overwritten.
                        id = re.previousRecordId();
                        id = re.nextRecordId();
                        delRecord(id);
                    }
                    i++;
                }
            } else {
                while ( re.hasPreviousElement() ) {
                    byte[] ba = re.previousRecord();
                    DataInputStream dis;
                    dis = new DataInputStream(new ByteArrayInputStream(ba));
                    n = dis.readUTF();
                    e = dis.readUTF();
                    p = dis.readBoolean();
                    if(i == idx)  {
                        // The two calls run in the reverse order of the forward branch, as this
                        // branch walks backward.
                        id = re.nextRecordId();
                        id = re.previousRecordId();
                        delRecord(id);
                    }
                    i++;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Errors are printed and otherwise ignored, so delFeed can't tell whether the record was
     * removed.
     */
    private synchronized void delRecord(int RecordID) {
        try {
            rs.deleteRecord(RecordID);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * With only the marker this gives 0. With no records, or when getNumRecords throws, it gives
     * -1, which is not 0, so callers that check for 0 go on to enumerate.
     */
    public synchronized int getSize() {
        int siz = 0;
        try {
            siz = rs.getNumRecords();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        siz--;  //remove the marker record;

        return siz;
    }

    /**
     * The store is recreated empty, with its marker record, as a new one.
     */
    public void del () throws RecordStoreNotOpenException, RecordStoreException {
        // The store is closed first because deleteRecordStore fails on a store that is still open.
        String fileName = rs.getName();
        rs.closeRecordStore();
        RecordStore.deleteRecordStore(fileName);
        try {
            rs = RecordStore.openRecordStore(fileName, true); //true = create
            addFeed("recordstore", "global settings go here", false);   //the marker, as the constructor writes it
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reader asks for a fresh enumeration; with no filter or comparator it covers all
     * records, and with keepUpdated false it doesn't follow later adds or deletes.
     */
    public synchronized RecordEnumeration enumerate () throws RecordStoreNotOpenException {
        return rs.enumerateRecords(null, null, false);
    }

}
