import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Player extends Sprite {

    // first frames of each action, as the Controls screen shows them
    private static final int WALK=0,RUN=3,JUMP=6,PUNCH=8,KICK=10,THROW=12,CROUCH=14,DYING=15;
    // frames a punch or kick lasts; its second half shows the striking frame
    private static final int ATTACK_FRAMES=6;
    private static final int REACH=26;
    private static final int DAMAGE=10;
    private static final int SAFE_FRAMES=20;
    private static final int WAIT_FRAMES=40;
    private static final int KNOCK_SPEED=3,KNOCK_FRAMES=4;

    public int lives,shots;
    // width of the HUD's energy bar in pixels
    public int energy;
    public boolean hasKey,justDied;
    public boolean onGround,controllable,attacking,crouching,throwing,wantsJump,inWater;
    public int platformSpeed;
    public int maxSpeed;
    // true when he faces right
    public boolean facing;
    private int actionFrame,actionTimer;
    private int safeTimer,knockSpeed,knockFrames,waitTimer;
    private int firstFrame,tick;

    public Player(Image img,int w,int h) {

        super(img,w,h);
        maxSpeed=3;
    }

    public final void reset() {

        facing=true;
        this.setTransform(TRANS_NONE);
        this.setPosition(24,24);
        this.setFrame(WALK);
        controllable=true;
        hasKey=false;
        attacking=crouching=throwing=wantsJump=inWater=false;
        platformSpeed=actionTimer=safeTimer=knockSpeed=knockFrames=0;
    }

    public final int updateMovement(int accelX,int accelY) {

        if(!controllable)return accelX;
        accelX=step(accelX);
        if(act(PUNCH))return 0;
        if(crouching) {
            show(CROUCH,1);
            return 0;
        }
        if(throwing) {
            show(THROW,2);
            return 0;
        }
        if(accelX==0)show(WALK,1);
        else show(Math.abs(accelX) > 3 ? RUN : WALK,3);
        return accelX;
    }

    public final int updateAction(int accelX,int accelY) {

        if(!controllable)return accelX;
        accelX=step(accelX);
        if(!act(KICK))show(JUMP,1);
        return accelX;
    }

    // the speed to use this frame: thrown back after a hit, slow in water
    private int step(int accelX) {

        if(safeTimer > 0)safeTimer--;
        if(knockSpeed!=0) {
            accelX=knockSpeed;
            knockSpeed=0;
        }
        if(inWater) {
            inWater=false;
            accelX=Math.max(-1,Math.min(1,accelX));
        }
        // thrown back, he keeps facing the way he faced
        if(knockFrames > 0)knockFrames--;
        else if(accelX!=0) {
            // turn the way he moves, mirrored as Enemy.applyFlip does
            facing=accelX > 0;
            int x=this.getX();
            int y=this.getY();
            this.setTransform(facing ? TRANS_NONE : TRANS_MIRROR);
            this.setPosition(x,y);
        }
        return accelX;
    }

    private void show(int first,int count) {

        if(first!=firstFrame) {
            firstFrame=first;
            tick=0;
        }
        this.setFrame(first+(tick++ >> 1)%count);
    }

    // starts a punch or kick when fire is tapped and shows the running one; false when none runs
    private boolean act(int first) {

        if(attacking && actionTimer==0) {
            actionTimer=ATTACK_FRAMES;
            actionFrame=first;
        }
        if(actionTimer==0)return false;
        this.setFrame(actionTimer-- > ATTACK_FRAMES/2 ? actionFrame : actionFrame+1);
        return true;
    }

    public final boolean canAttack() {
        return actionTimer==0;
    }

    public final boolean canHit(int distance) {
        return (this.getFrame()==PUNCH+1 || this.getFrame()==KICK+1) && distance < REACH;
    }

    // 1: a hit, -1: the hit took his last energy, 0: he can't be hurt now
    public final int hurt(boolean right) {

        if(safeTimer > 0 || energy <= 0)return 0;
        energy-=DAMAGE;
        actionTimer=0;
        knockSpeed=right ? KNOCK_SPEED : -KNOCK_SPEED;
        knockFrames=KNOCK_FRAMES;
        if(energy > 0) {
            safeTimer=SAFE_FRAMES;
            return 1;
        }
        energy=0;
        controllable=false;
        this.setFrame(DYING);
        waitTimer=WAIT_FRAMES;
        return -1;
    }

    public final boolean tickWait() {
        return --waitTimer <= 0;
    }

    public final boolean isJumping() {
        return !onGround;
    }

    public final int getCenterX() {
        return this.getX()+(this.getWidth()>>1);
    }

    public final int getCenterY() {
        return this.getY()+(this.getHeight()>>1);
    }
}
