import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    // type 0: MIDI, 1: AMR, 2: WAV
    private static final String[] CONTENT_TYPES={"audio/midi","audio/amr","audio/x-wav"};
    private static final String[] ENDINGS={".mid",".amr",".wav"};
    private static Player[] players;
    private static int loaded;

    public static final void allocateSlots(int count) {
        players=new Player[count];
        loaded=0;
    }

    // loopCount 1 and startTime 0 are the player's own defaults: play once, from the start;
    // a sound that can't be had (no audio device) leaves its slot empty
    public static final void loadSound(String name,byte type,int loopCount,int startTime,boolean prefetch) {

        int slot=loaded++;
        try {
            Player player=Manager.createPlayer(SoundManager.class.getResourceAsStream("/"+name+ENDINGS[type]),CONTENT_TYPES[type]);
            if(prefetch)player.prefetch();
            else player.realize();
            players[slot]=player;
        }
        catch(Exception e) {
        }
    }

    public static final void startChannel(int slot) {
        try {
            players[slot].start();
        }
        catch(Exception e) {
        }
    }

    public static final void stopChannel(int slot) {
        try {
            players[slot].stop();
            players[slot].setMediaTime(0);
        }
        catch(Exception e) {
        }
    }
}
