/*
 * A sprite that travels sideways, keeping its level position in worldX and worldY and its screen
 * position as that minus the scroll. spawn sets speed and world position and shows it at once.
 * launch sets the throw speed and screen position but leaves it hidden until onFrameEvent sees the
 * player's release frame. Each frame moveTo places it from the scroll and animateOrHide steps it
 * by speed until it is blocked or leaves the screen.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Projectile extends Sprite {

    // the player's shoot frame that lets the shield go
    private static final int RELEASE_FRAME=13;
    private static final int THROW_SPEED=6;

    public int width;
    // pixels a frame, above 0 to the right
    public int speed;
    // place in the level, in pixels
    public int worldX,worldY;
    public boolean launched;
    private int frames;

    public Projectile(Image img,int w,int h,int frames) {

        super(img,w,h);
        this.setVisible(false);
        width=w;
        this.frames=frames;
    }

    public final void spawn(boolean right,int offsetX,int speed,int worldX,int worldY) {

        this.speed=right ? speed : -speed;
        this.worldX=worldX+offsetX;
        this.worldY=worldY;
        this.setVisible(true);
    }

    public final void launch(boolean right,int x,int y,int scrollX,int scrollY) {

        speed=right ? THROW_SPEED : -THROW_SPEED;
        this.setPosition(x,y);
        worldX=x+scrollX;
        worldY=y+scrollY;
        launched=true;
    }

    public final boolean onFrameEvent(int frame) {

        // Only frame 13 shows the shield and clears launched.
        if(frame!=RELEASE_FRAME)return false;
        launched=false;
        this.setVisible(true);
        return true;
    }

    public final void moveTo(int scrollX,int scrollY) {
        this.setPosition(worldX-scrollX,worldY-scrollY);
    }

    public final void animateOrHide(boolean blocked) {

        // The test comes before the step, so an off-screen projectile is hidden instead of moved.
        if(blocked || this.getX() < -width || this.getX() > GameScreen.screenWidth) {
            this.setVisible(false);
            return;
        }
        // worldX moves with the screen x so the next moveTo agrees with this step.
        worldX+=speed;
        this.move(speed,0);
        if(frames > 0)this.nextFrame();
    }

    public final boolean collidesWithPlayer(Player player) {
        return collidesWithSprite(player);
    }

    // false unless both are shown
    public final boolean collidesWithSprite(Sprite sprite) {
        return this.collidesWith(sprite,false);
    }

    public final void hideIfMoving() {
        // A projectile with speed 0 stays shown.
        if(speed!=0)this.setVisible(false);
    }
}
