/*
 * Keeps the game's progress and options (level, lives, shots, energy, score, worlds unlocked,
 * sound) as seven ints in one record of a named RecordStore. initialize reads them back in the
 * order updateSettings writes them, or on an empty store saves the defaults. Each updateSettings
 * call sets the fields and rewrites the record at once. readStore and writeStore, which
 * HighscoreTable also uses, open and close the store on every call and work on record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameSettings {

    public static final int DEFAULT_LEVEL=1;
    public static final int DEFAULT_LIVES=3;
    public static final int DEFAULT_SHOTS=3;
    // the full energy bar: drawn from x=21, it ends before the shots digit at x=82
    public static final int DEFAULT_ENERGY=60;
    public static final int DEFAULT_SCORE=0;

    public int level,lives,shots,energy,score,worldsUnlocked,sound;
    private final String storeName;

    public GameSettings(String storeName) {
        this.storeName=storeName;
    }

    public final void initialize() throws Exception {

        DataInputStream in=readStore(storeName);
        if(in==null) {
            // first start: only the first world, sound on
            updateSettings(DEFAULT_LEVEL,DEFAULT_LIVES,DEFAULT_SHOTS,DEFAULT_ENERGY,DEFAULT_SCORE,0,1);
            return;
        }
        // The reads must match the count and order of the writes in updateSettings; a shorter
        // record makes readInt throw EOFException out of initialize.
        level=in.readInt();
        lives=in.readInt();
        shots=in.readInt();
        energy=in.readInt();
        score=in.readInt();
        worldsUnlocked=in.readInt();
        sound=in.readInt();
    }

    public final void updateSettings(int level,int lives,int shots,int energy,int score,int worldsUnlocked,int sound) throws Exception {

        this.level=level;
        this.lives=lives;
        this.shots=shots;
        this.energy=energy;
        this.score=score;
        this.worldsUnlocked=worldsUnlocked;
        this.sound=sound;
        // The ints are serialised into a byte array first, because a record is stored as a byte
        // array.
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(lives);
        out.writeInt(shots);
        out.writeInt(energy);
        out.writeInt(score);
        out.writeInt(worldsUnlocked);
        out.writeInt(sound);
        writeStore(storeName,bytes);
    }

    // the one record of a RecordStore, or null while the store is empty
    static DataInputStream readStore(String name) throws Exception {

        // Passing true creates the store when it is missing, so a first run finds no records and
        // gets null instead of an exception.
        RecordStore store=RecordStore.openRecordStore(name,true);
        byte[] data=null;
        if(store.getNumRecords() > 0)
            data=store.getRecord(1);
        store.closeRecordStore();
        return data==null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    static void writeStore(String name,ByteArrayOutputStream bytes) throws Exception {

        byte[] data=bytes.toByteArray();
        RecordStore store=RecordStore.openRecordStore(name,true);
        // Overwriting record 1 rather than adding keeps the store at one record.
        if(store.getNumRecords() > 0)
            store.setRecord(1,data,0,data.length);
        else
            store.addRecord(data,0,data.length);
        store.closeRecordStore();
    }
}
