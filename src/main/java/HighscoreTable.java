/*
 * Keeps five names and scores, best first, in a RecordStore through GameSettings.readStore and
 * writeStore. initialize loads the stored rows, or defaults on an empty store; insertScore shifts
 * rows down, writes the new row, then saves the whole table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighscoreTable {

    // best first, one row for each line of the Highscores screen
    public String[] names=new String[5];
    public int[] scores=new int[5];
    private final String storeName;

    public HighscoreTable(String storeName) {
        this.storeName=storeName;
    }

    public final void initialize() throws Exception {

        DataInputStream in=GameSettings.readStore(storeName);
        for(int i=0;i<names.length;i++) {
            if(in==null) {
                // default table
                names[i]="AAA";
                // Defaults descend with the row: i=0 gives 500, i=4 gives 100.
                scores[i]=(names.length-i)*100;
            }
            else {
                names[i]=in.readUTF();
                scores[i]=in.readInt();
            }
        }
    }

    public final void insertScore(String name,int score,int place) throws Exception {

        // the lower entries move down one, the last drops out
        System.arraycopy(names,place,names,place+1,names.length-place-1);
        System.arraycopy(scores,place,scores,place+1,scores.length-place-1);
        names[place]=name;
        scores[place]=score;
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        for(int i=0;i<names.length;i++) {
            out.writeUTF(names[i]);
            out.writeInt(scores[i]);
        }
        GameSettings.writeStore(storeName,bytes);
    }
}
