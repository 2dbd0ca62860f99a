/*
 * Stand-in for MicroEmulator's org.microemu.util.RecordEnumerationImpl, written from the MIDP 2.0
 * RecordEnumeration spec. The emulator's own class (2.0.1 to 2.0.4) keeps its cursor one step off
 * and lists the newest record first, so FeedDatabase can't walk its feed list on it. Compiled from
 * stubs/ into the project's classes, this class comes before the microemu jar on the class path and
 * replaces it; RecordStoreImpl.enumerateRecords is its only caller. It lists every record in
 * ascending id order, as a snapshot: the project passes no filter or comparator and asks for no
 * updates, so those arguments are not used.
 */
package org.microemu.util;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public class RecordEnumerationImpl implements RecordEnumeration {

    private RecordStoreImpl store;
    private int[] ids = new int[0];
    // Index of the current record; -1 when there is none, so that the next record is the first and
    // the previous record the last.
    private int current = -1;

    public RecordEnumerationImpl(RecordStoreImpl store, RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
        this.store = store;
        rebuild();
    }

    public int numRecords() {
        return ids.length;
    }

    public byte[] nextRecord() throws RecordStoreException {
        return store.getRecord(nextRecordId());
    }

    public int nextRecordId() throws InvalidRecordIDException {
        if (!hasNextElement()) throw new InvalidRecordIDException();
        current++;
        return ids[current];
    }

    public byte[] previousRecord() throws RecordStoreException {
        return store.getRecord(previousRecordId());
    }

    public int previousRecordId() throws InvalidRecordIDException {
        if (!hasPreviousElement()) throw new InvalidRecordIDException();
        current = (current == -1 ? ids.length : current) - 1;
        return ids[current];
    }

    public boolean hasNextElement() {
        return current + 1 < ids.length;
    }

    public boolean hasPreviousElement() {
        return current == -1 ? ids.length > 0 : current > 0;
    }

    public void reset() {
        current = -1;
    }

    /** Takes the store's record ids anew, in ascending order, and resets the cursor. */
    public void rebuild() {
        ids = new int[store.records.size()];
        int n = 0;
        for (Enumeration e = store.records.keys(); e.hasMoreElements(); ) {
            int id = ((Integer) e.nextElement()).intValue();
            int i = n++;
            for (; i > 0 && ids[i - 1] > id; i--) ids[i] = ids[i - 1];
            ids[i] = id;
        }
        current = -1;
    }

    public void keepUpdated(boolean keepUpdated) {
    }

    public boolean isKeptUpdated() {
        return false;
    }

    public void destroy() {
        ids = new int[0];
        current = -1;
    }
}
