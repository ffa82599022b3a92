/*
 * Keeps settings and progress in one record store entry: save writes the fields in a fixed order
 * as a 20-byte record, load reads them back in that order, and reset clears progress and saves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The player's settings and progress, kept in a record store across runs. */
public final class Settings {
    private static final String STORE = "ERSAVE";
    public boolean saved;
    public boolean sound = true;
    public boolean gentleBrake;
    public boolean car1Owned;
    public int car;
    public int money;
    public int stage;
    public int opened = 1;
    public boolean champion;

    public final void load() {
        try {
            // Opening with false throws when no store exists yet; the empty catch then leaves
            // every field unchanged, so a first run keeps the defaults.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Reads follow save's write order exactly; changing either method means changing both.
            this.saved = in.readBoolean();
            this.sound = in.readBoolean();
            this.car1Owned = in.readBoolean();
            this.car = in.readInt();
            this.money = in.readInt();
            this.stage = in.readInt();
            this.opened = in.readInt();
            this.champion = in.readBoolean();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.saved);
            out.writeBoolean(this.sound);
            out.writeBoolean(this.car1Owned);
            out.writeInt(this.car);
            out.writeInt(this.money);
            out.writeInt(this.stage);
            out.writeInt(this.opened);
            out.writeBoolean(this.champion);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // In a new store the first added record gets ID 1, the ID load reads and later saves
            // overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** A new game: progress starts over, the sound choice stays. */
    public final void reset() {
        this.car1Owned = false;
        this.car = 0;
        this.money = 0;
        this.stage = 0;
        // Unlike the other progress fields this starts at 1, matching its field default.
        this.opened = 1;
        this.champion = false;
        // Set before save so the flag itself is stored as true.
        this.saved = true;
        this.save();
    }
}
