/*
 * Wraps one named MIDP record store for subclasses. open must run before any append, write or
 * read, and the handle is kept until closeStore. Failures from a bad record id or a closed store
 * are rethrown as a plain RecordStoreException carrying the original's text, so callers handle one
 * exception type.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class RecordStoreBase {

  private RecordStore store;
  private String name;

  public RecordStoreBase(String recordStoreName) {
    this.name = recordStoreName;
  }

  public final void open() throws RecordStoreException {
    // The true flag creates the store if it does not exist yet.
    store = RecordStore.openRecordStore(this.name, true);
  }

  /**
   * Errors are printed and swallowed, so a caller cannot tell whether the close failed.
   */
  public final void closeStore() {
    try {
      store.closeRecordStore();
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  public final void deleteStore() throws RecordStoreException {
    // Works by name alone; MIDP refuses to delete a store that is still open, so closeStore has to
    // run first.
    RecordStore.deleteRecordStore(this.name);
  }

  /**
   * The new record's id is not returned; MIDP gives a new store ids starting at 1 in the order
   * records are added.
   */
  public final void appendRecord(byte[] data) throws RecordStoreException {
    try {
      store.addRecord(data, 0, data.length);
    } catch (RecordStoreNotOpenException e) {
      throw new RecordStoreException(e.toString());
    }
  }

  public final void writeRecord(byte[] data, int record) throws RecordStoreException {
    try {
      store.setRecord(record, data, 0, data.length);
    } catch (InvalidRecordIDException e) {
      throw new RecordStoreException(e.toString());
    } catch (RecordStoreNotOpenException e) {
      throw new RecordStoreException(e.toString());
    }
  }

  public final byte[] readRecord(int record) throws RecordStoreException {
    try {
      return store.getRecord(record);
    } catch (InvalidRecordIDException e) {
      throw new RecordStoreException(e.toString());
    } catch (RecordStoreNotOpenException e) {
      throw new RecordStoreException(e.toString());
    }
  }
}
