/*
 * Reads and writes single records of one named MIDP RecordStore. Each method opens the store,
 * works on one 1-based record id and closes the store again, so no handle is held between calls
 * and the store field is only a scratch slot. saveRecord creates the store when it is missing. The
 * load methods do not, and return null when it is absent.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {

    private RecordStore store;

    public String storeName;

    public SaveStore(String name) {
        this.storeName = name;
    }

    public final boolean saveRecord(int idx, byte[] data) {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreException ex) {
        }
        if (this.store == null) {
            return false;
        }
        boolean written = false;
        try {
            // An id within the current record count is overwritten in place. A larger id appends
            // instead, and the new record takes the store's next id rather than idx. An idx of 0
            // or below goes through the first branch, where setRecord throws and the method
            // returns false.
            if (idx <= this.store.getNumRecords()) {
                for (int i = idx; i <= this.store.getNumRecords(); i++) {
                    if (i == idx) {
                        this.store.setRecord(i, data, 0, data.length);
                    }

                }

            } else {
                this.store.addRecord(data, 0, data.length);
            }
            written = true;
        } catch (RecordStoreException ex) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            this.store = null;
        } finally {
            // The field must be cleared here because the null check after the next open relies on
            // it, so a failed open cannot reuse a closed handle.
            this.store = null;
        }
        // false when the store could not be opened or the record not written.
        return written;
    }

    public final byte[] loadRecord(int idx) {
        boolean found = false;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, false);
        } catch (RecordStoreException ex) {
        }
        if (this.store == null) {
            return null;
        }
        byte[] data = null;
        try {
            // An idx outside 1 to the record count leaves found false, so the result is null, just
            // as for a missing store or a read error.
            for (int i = 1; i <= this.store.getNumRecords(); i++) {
                if (i == idx) {
                    data = this.store.getRecord(i);
                    found = true;
                }
            }

        } catch (RecordStoreException ex) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            this.store = null;
        } finally {
            this.store = null;
        }
        if (found) {
            return data;
        }
        return null;
    }

    public final String loadString(int idx) {
        boolean found = false;
        String text = "";
        try {
            this.store = RecordStore.openRecordStore(this.storeName, false);
        } catch (RecordStoreException ex) {
        }
        if (this.store == null) {
            return null;
        }
        byte[] data = null;
        try {
            for (int i = idx; i <= this.store.getNumRecords(); i++) {
                if (i == idx) {
                    data = this.store.getRecord(i);
                    // Decoded with the platform default encoding.
                    // An empty record reads as null, and text stays "".
                    if (data != null) {
                        text = new String(data, 0, data.length);
                    }
                    found = true;
                }
            }

        } catch (RecordStoreException ex) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            this.store = null;
        } finally {
            this.store = null;
        }
        if (found) {
            return text;
        }
        return null;
    }
}
