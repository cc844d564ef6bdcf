import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// the moving platform (map code 51)
public final class Enemy2 extends Sprite {

    private int posX,posY;
    public int width,halfHeight;
    // pixels a frame, above 0 to the right
    public int speed;
    public int worldX,worldY;
    public boolean onScreen;

    public Enemy2(Image img,int w,int h,int speed) {

        super(img,w,h);
        this.setVisible(false);
        this.speed=speed;
        width=w;
        halfHeight=h>>1;
    }

    public final void placeAt(int screenX,int screenY,int currentstageX,int currentstageY) {

        this.setPosition(screenX,screenY - (this.getHeight()-24));
        posX=currentstageX;
        posY=currentstageY;
        worldX=posX+this.getX();
        worldY=posY+this.getY();
    }

    public final void moveTo(int x,int y) {

        this.move(posX-x,posY-y);
        posX=x;
        posY=y;
        worldX=posX+this.getX();
        worldY=posY+this.getY();
        onScreen=this.getX() <= GameScreen.screenWidth+24 &&
        this.getX() >= -width-24 &&
        this.getY() <= GameScreen.screenHeight+24 &&
        this.getY() >= -this.getHeight()-24;
    }

    public final void updateVisibility() {
        this.setVisible(this.getX() < GameScreen.screenWidth && this.getX() > -width && this.getY() < GameScreen.screenHeight && this.getY() > -this.getHeight());
    }

    public final void patrol(boolean blocked) {

        if(blocked)speed=0 - speed;
        this.move(speed,0);
    }

    // the platform's speed while the player stands on it: his centre over it,
    // his feet at its top (within one frame's fall), not rising; else 0
    public final int checkHit(int playerCenterX,int playerY,int accelerationY) {

        int feet=playerY+24;
        if(accelerationY >= 0 && playerCenterX >= this.getX() && playerCenterX < this.getX()+width
        && feet >= this.getY()-4 && feet <= this.getY())
            return speed;
        return 0;
    }
}
