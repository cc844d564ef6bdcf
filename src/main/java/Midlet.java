import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {

    private GameScreen gameScreen;

    protected void startApp() {

        // startApp comes again after a pause: the game is made once only
        if(gameScreen != null)return;
        gameScreen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.startGameThread();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
