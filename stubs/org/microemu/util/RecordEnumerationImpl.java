/*
 * Stand-in for MicroEmulator's org.microemu.util.RecordEnumerationImpl, written from the MIDP 2.0
 * RecordEnumeration spec. The emulator's own class (2.0.1 to 2.0.4) keeps its cursor one step off
 * and lists the newest record first, so FeedDatabase can't walk its feed list on it. Compiled from
 * stubs/ into the project's classes, this class comes before the microemu jar on the class path and
 * replaces it; RecordStoreImpl.enumerateRecords is its only caller.
 */
package org.microemu.util;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordEnumerationImpl implements RecordEnumeration, RecordListener {

    private RecordStoreImpl store;
    private RecordFilter filter;
    private RecordComparator comparator;
    private boolean keepUpdated = false;
    private int[] ids = new int[0];
    // Index of the current record; -1 when there is none, so that the next record is the first and
    // the previous record the last.
    private int current = -1;

    public RecordEnumerationImpl(RecordStoreImpl store, RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
        this.store = store;
        this.filter = filter;
        this.comparator = comparator;
        keepUpdated(keepUpdated);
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

    /** Records in ascending id order, or in the comparator's order; the current record stays current. */
    public void rebuild() {
        int was = current == -1 ? -1 : ids[current];
        int[] found = new int[store.records.size()];
        int n = 0;
        for (Enumeration e = store.records.keys(); e.hasMoreElements(); ) {
            int id = ((Integer) e.nextElement()).intValue();
            if (filter != null && !filter.matches(data(id))) continue;
            int i = n++;
            for (; i > 0 && follows(found[i - 1], id); i--) found[i] = found[i - 1];
            found[i] = id;
        }
        ids = new int[n];
        System.arraycopy(found, 0, ids, 0, n);
        current = -1;
        for (int i = 0; i < n; i++) if (ids[i] == was) current = i;
    }

    private boolean follows(int a, int b) {
        if (comparator == null) return a > b;
        return comparator.compare(data(a), data(b)) == RecordComparator.FOLLOWS;
    }

    private byte[] data(int id) {
        try {
            return store.getRecord(id);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public void keepUpdated(boolean keepUpdated) {
        if (keepUpdated && !this.keepUpdated) store.addRecordListener(this);
        if (!keepUpdated) store.removeRecordListener(this);
        this.keepUpdated = keepUpdated;
        rebuild();
    }

    public boolean isKeptUpdated() {
        return keepUpdated;
    }

    public void destroy() {
        keepUpdated(false);
        ids = new int[0];
        current = -1;
    }

    public void recordAdded(RecordStore recordStore, int recordId) {
        rebuild();
    }

    public void recordChanged(RecordStore recordStore, int recordId) {
        rebuild();
    }

    public void recordDeleted(RecordStore recordStore, int recordId) {
        rebuild();
    }
}
