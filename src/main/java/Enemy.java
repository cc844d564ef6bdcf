/*
 * Enemy sprite whose behaviour is chosen by the map tile code passed to setType. The sensing
 * methods set state that animate reads: faceTarget sets distance, targetRight and turnAround;
 * isInStrikeRange may set hitStarted; tryAggro may set attacking. animate then picks one of five
 * animation routines from those flags. The routines share the counters frame, waitCount and
 * waitingTime, so a state change continues with the counts the previous routine left. stepsLeft is
 * both the knockback countdown of animateSpecial and the pixel step used by walk.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Enemy extends Sprite{

    /**
     * Next frame index for the cycling routines; animateSpecial resets it to 0 when the knockback
     * ends.
     */
    private int frame;
    private int startFirstAnim,firstAnimLength;
    /**
     * finalFrame ends the melee wind-up in animateThenSettle; attackFrame is shown when a
     * projectile is spawned.
     */
    private int finalFrame,attackFrame;
    /**
     * isInStrikeRange reports a landed hit only while the sprite shows this frame (type 54 also
     * the next one).
     */
    private int hitFrame;
    private int startSecondAnim,secondAnimLength;
    /**
     * Stage scroll offset last passed to moveTo or placeAt; worldX and worldY add it to the screen
     * position.
     */
    private int posX,posY;
    /**
     * Absolute horizontal pixel gap from the enemy centre to the character, set by faceTarget.
     */
    public int distance;
    /*
     * width & height of enemy
     */
    public int width,height;
    private int middleX,middleY;
    /**
     * speed is the signed horizontal step: bounce and turn flip it together with facingRight, and
     * 0 marks a stationary type. reach is the melee range and attackDistance the shooting range,
     * both compared with distance.
     */
    private int speed,reach,attackDistance;
    private int type;
    public int worldX,worldY;
    public int health;
    /**
     * After firing, the attack frame is held for this many ticks (copied into waitingTime).
     */
    private int loops;
    /**
     * Knockback countdown used by animateSpecial (4 down to 0); walk also moves this many pixels,
     * so a step taken while it counts down is shorter.
     */
    public int stepsLeft;
    // tick counts: idle/wind-up delay, delay between frames, delay before an attack
    private int animDelay,frameDelay,attackDelay;
    /**
     * Ticks left before the next frame change; shared by animateRange, animateThenSettle and
     * animateAttack.
     */
    private int waitingTime;
    /**
     * Tick counter for the waits before a wind-up, a shot or a loop frame; it is shared across
     * routines, so switching state keeps its count.
     */
    private int waitCount;
    public boolean hitStarted;
    /**
     * hitPossible marks shooting types; turnAround is set by faceTarget when the enemy faced away
     * from the character and blocks striking and shooting for that tick.
     */
    private boolean hitPossible,turnAround;
    public boolean onScreen,targetRight;
    public boolean animating;
    public boolean facingRight;
    public boolean attacking;
    /**
     * Set only for type 52: such enemies turn at walls but not at floor gaps.
     */
    private boolean leftPattern;
    /**
     * Set for types 54, 57 and 58: takeHit ignores them, and the 2-px contact check and 48-px
     * close-range block do not apply to them.
     */
    private boolean neverSeesChar;
    public Projectile projectile;
    /**
     * World x where bounce last reversed; faceTarget will not turn across it toward the character.
     */
    private int turnBorderPos;
    /**
     * True only on the tick animateAttack spawns a projectile through the attack-frame path (types
     * 52, 53, 59).
     */
    public boolean fired;
    public int points;


    /**
     * Arguments after the frame size are horizontal step, melee reach, shooting range, hitpoints
     * and score reward; the sprite starts hidden until updateVisibility shows it.
     */
    public Enemy(Image img,int w,int h
    ,int speedScreen,int reachScreen,int attackDistance,int hitpoints,int reward) {

        super(img,w,h);
        this.setVisible(false);
        health=hitpoints;
        points=reward;
        this.speed=speedScreen;
        this.reach=reachScreen;
        this.attackDistance=attackDistance;
        width=this.getWidth();
        height=this.getHeight();
        // Half sizes by shift, e.g. 24 wide gives a centre offset of 12.
        middleX=width>>1;
        middleY=height>>1;
        projectile=null;
        facingRight=true;
        onScreen=animating=false;
        attacking=false;
        fired=turnAround=false;
        stepsLeft=4;
        turnBorderPos=distance=frame=waitingTime=waitCount=frameDelay=loops=0;
    }
    /**
     * Starting waitCount at attackDelay lets a fresh shooter fire almost at once: for type 52,
     * waitCount 9 is not above 9, the next tick it is 10 and the shot goes off.
     */
    public final void setType(int type) {

        // type is the map tile code the enemy was spawned from
        hitPossible=leftPattern=neverSeesChar=false;
        this.type=type;
        switch(type) {
            case 52:
            animDelay=3;
            frameDelay=2;
            attackDelay=9;
            loops=3;
            waitCount=attackDelay;
            hitPossible=leftPattern=true;
            return;

            case 53:
            animDelay=7;
            frameDelay=5;
            loops=7;
            attackDelay=18;
            waitCount=attackDelay;
            hitPossible=true;
            return;

            // Type 54 is spawned with speed 0 and no projectile; animate gives it its own
            // three-frame loop.
            case 54:
            animDelay=5;
            frameDelay=1;
            neverSeesChar=true;
            return;

            case 55:
            animDelay=7;
            frameDelay=5;
            return;

            case 56:
            animDelay=6;
            frameDelay=4;
            return;

            // Types 57 and 58 are fixed turrets facing right and left; they start attacking, and
            // animateAttack never clears that for them, so they keep firing on a timer.
            case 57:
            facingRight=true;
            attackDelay=30;
            loops=0;
            waitCount=attackDelay;
            hitPossible=true;
            neverSeesChar=true;
            attacking=true;
            return;

            case 58:
            facingRight=false;
            attackDelay=30;
            loops=0;
            waitCount=attackDelay;
            hitPossible=true;
            neverSeesChar=true;
            attacking=true;
            return;

            case 59:
            animDelay=5;
            frameDelay=3;
            loops=5;
            attackDelay=14;
            waitCount=attackDelay;
            hitPossible=true;
            break;
        }
    }

    /**
     * Inserted at layer index 3 before spawnEnemy inserts the enemy at 3, so the enemy sits at the
     * lower index and is drawn in front of its projectile.
     */
    public final void addProjectile(Image img,int w,int h,int frames) {

        projectile=new Projectile(img,w,h,frames);
        GameScreen.layerManager.insert(projectile,3);

    }

    public final void setFrameRanges(int startFirstAnim,int firstAnimLength,int finalFrame,int getHit,
    int attackFrame,int attackLength,int startSecondAnim,int secondAnimLength,int hitFrame,int hitStartFrame) {

        /*
         * Animation frames per animation:
         * - startFirstAnim:START First Animation
         * - firstAnimLength:ANIMATION LENGTH First Animation
         * - finalFrame
         * - getHit
         * -attackFrame
         * -attackLength
         * -startSecondAnim
         * -secondAnimLength
         * -hitFrame
         * -hitStartFrame
         */
        this.startFirstAnim=startFirstAnim;
        this.firstAnimLength=firstAnimLength;
        this.finalFrame=finalFrame;

        this.hitFrame=hitFrame;
        this.attackFrame=attackFrame;
        this.startSecondAnim=startSecondAnim;
        this.secondAnimLength=secondAnimLength;
        this.setFrame(this.startFirstAnim);
    }

    /**
     * Takes the new stage scroll offset and moves the sprite by old minus new: scrolling from x 0
     * to 6 shifts the enemy 6 px left on screen while worldX stays the same.
     */
    public final void moveTo(int x,int y) {

        this.move(posX-x,posY-y);
        posX=x;
        posY=y;
        worldX=posX+this.getX();
        worldY=posY+this.getY();
        updateOnScreen();
    }

    public final void placeAt(int screenX,int screenY,int currentstageX,int currentstageY) {

        // Bottom-aligns the sprite to the 24-px tile it spawned on: a 24-high enemy keeps screenY,
        // a 40-high one would be raised 16 px.
        this.setPosition(screenX,screenY - (this.height-24));
        posX=currentstageX;
        posY=currentstageY;
        worldX=posX+this.getX();
        worldY=posY+this.getY();

    }

    /**
     * MIDP setTransform moves the sprite to keep its reference pixel fixed, so the upper-left
     * corner is saved and restored to mirror the enemy in place.
     */
    public final void applyFlip() {

        int posX2=this.getX();
        int posY2=this.getY();
        if(facingRight) {
            this.setTransform(TRANS_NONE);

        }
        else {

            this.setTransform(TRANS_MIRROR);
        }
        this.setPosition(posX2,posY2);

    }

    /**
     * Order of precedence: type 54 always loops, then knockback (animating), then melee wind-up
     * (hitStarted), then attack, else the walking cycle; applyFlip runs first so the frame drawn
     * matches the current facing.
     */
    public final void animate() {

        applyFlip();
        if(type == 54) {
            animateLoop(startFirstAnim);
            return;
        }
        if(animating) {
            animateSpecial(startSecondAnim,secondAnimLength);
            return;
        }
        else if(hitStarted) {
            animateThenSettle(startFirstAnim,finalFrame);
            return;
        }
        else if(attacking) {
            animateAttack(startFirstAnim,attackFrame);
            return;
        }
        else {
            animateRange(startFirstAnim,firstAnimLength);
        }

    }

    /**
     * Holds three frames for different times: with type 54's animDelay 5 the first frame changes
     * once waitCount exceeds 10, the second after 5 and the third after 15, each counted from the
     * reset to 0.
     */
    private void animateLoop(int firstAnimStartFrame) {

        if(frame==firstAnimStartFrame) {
            if(waitCount > animDelay << 1) {
                frame = firstAnimStartFrame+1;
                waitCount=0;
            }
        }   else if(frame == firstAnimStartFrame+1) {
            if(waitCount > animDelay) {
                frame = firstAnimStartFrame+2;
                waitCount=0;
            }
        }  else if(frame==firstAnimStartFrame+2) {
            if(waitCount > (animDelay << 1) + animDelay) {
                frame = firstAnimStartFrame;
                waitCount=0;
            }
        }
        waitCount++;

        this.setFrame(frame);
    }

    /**
     * Walking cycle: keeps frame inside [startFrame, startFrame+length) and shows the next one
     * every frameDelay+1 ticks; with start 0, length 2 and frameDelay 2 it shows 0,0,0,1,1,1,0.
     */
    private void animateRange(int startFrame,int length) {

        // Stationary types keep their current frame.
        if(speed==0)return;
        if(frame < startFrame || frame >= startFrame + length)
            frame = startFrame;
        if(waitingTime == 0) {
            this.setFrame(frame++);
            waitingTime=frameDelay;
        }
        else
            waitingTime--;
    }

    /**
     * Melee wind-up: shows the first idle frame until waitCount exceeds animDelay, then switches
     * to finalFrame, keeps it frameDelay more ticks, and finally clears hitStarted and waitCount.
     */
    private void animateThenSettle(int firstAnimStartFrame,int finalFrame) {

        if(waitCount > animDelay) {
            if(waitingTime == 0) {
                if(this.getFrame() != finalFrame) {
                    this.setFrame(finalFrame);
                    waitingTime=frameDelay;
                    return;
                }
                else {
                    hitStarted=false;
                    waitCount=0;
                    return;
                }
            }
            else waitingTime--;
            return;
        }
        waitCount++;
        this.setFrame(firstAnimStartFrame);
    }

    private void animateAttack(int firstAnimStartFrame,int attackFrame) {

        // Cleared first so fired is true only on the tick a projectile is spawned.
        fired=false;
        int offsetX=0;
        switch(type) {
            case 52:
            case 53:
            case 59:
            // For these types attacking is cleared on every call, so the wind-up advances only on
            // ticks where attacking was set again, for example by tryAggro.
            attacking=false;
            if(waitCount > attackDelay) {
                if(waitingTime == 0) {
                    if(this.getFrame() != attackFrame) {
                        this.setFrame(attackFrame);
                        int projectileX=0;
                        // Projectile x offset inside the 24-px tile: flush left when facing left,
                        // flush right when facing right, e.g. 24-19=5 for the 19-wide type 52
                        // shot.
                        if(facingRight)
                            projectileX = 24-projectile.width;
                        projectile.spawn(facingRight,projectileX,4,worldX,worldY);
                        // Holds the attack frame for loops ticks; when that runs out while still
                        // on attackFrame, waitCount resets and the next shot needs a full
                        // attackDelay.
                        waitingTime=loops;
                        fired=true;
                        return;
                    }
                    else {
                        waitCount=0;
                        return;
                    }
                }
                else waitingTime--;
                return;
            }
            waitCount++;
            this.setFrame(firstAnimStartFrame);
            break;

            case 57:
            case 58:

            // Turrets have no frame changes: each time waitCount exceeds 30 a shot spawns 2 px
            // beyond the facing side, e.g. with the 5-wide shot the offset is -3 facing left and
            // 21 facing right, giving one shot every 30 ticks.
            if(waitCount > attackDelay) {
                waitCount=0;
                offsetX=- projectile.width + 2;
                if(facingRight)
                    offsetX = 24-projectile.width + 2;

                projectile.spawn(facingRight,offsetX,3,worldX,worldY);
            }
            waitCount++;
            break;
        }
    }

    /**
     * Knockback: jumps into the second animation range, clamps to its last frame and counts
     * stepsLeft down after the first tick; with second start 3 it lasts 5 ticks, then stepsLeft
     * returns to 4 and frame to 0.
     */
    private void animateSpecial(int secondAnimStartFrame,int secondAnimLength) {

        if(frame < secondAnimStartFrame)frame=secondAnimStartFrame;
        else {
            if(frame > secondAnimStartFrame+secondAnimLength-1)
                frame=secondAnimStartFrame+secondAnimLength-1;
            stepsLeft--;
        }
        this.setFrame(frame++);
        if(stepsLeft==0) {
            animating=false;
            stepsLeft=4;
            frame=0;
        }
    }

    /**
     * onScreen uses a 24-px margin beyond every edge, wider than the exact-edge test in
     * updateVisibility.
     */
    private void updateOnScreen() {
        onScreen=this.getX() <= GameScreen.screenWidth+24 &&
        this.getX() >= -width-24 &&
        this.getY() <= GameScreen.screenHeight+24 &&
        this.getY() >= -height-24;
    }

    /**
     * Visible only while the sprite overlaps the screen; at x equal to -width it is hidden.
     */
    public final void updateVisibility() {
        this.setVisible(this.getX() < GameScreen.screenWidth && this.getX() > -width && this.getY() < GameScreen.screenHeight && this.getY() > -height);
    }

    /**
     * At a blocking edge (type 52 ignores floor gaps) the enemy reverses speed and facing and
     * records turnBorderX for faceTarget, then steps speed pixels in its new direction.
     */
    public final void bounce(boolean limiting,boolean noFloor,int turnBorderX) {

        if(this.leftPattern) {
            if(limiting) {
                speed=0 - this.speed;
                facingRight=!facingRight;
                turnBorderPos=turnBorderX;
            }
        }
        else {
            if(limiting||noFloor) {
                speed=0 - this.speed;
                facingRight=!facingRight;
                turnBorderPos=turnBorderX;
            }
        }
        this.move(speed,0);
    }

    /**
     * Pushes the enemy stepsLeft pixels opposite to its facing unless blocked, using the same
     * blocking rule as bounce.
     */
    public final void walk(boolean limiting,boolean noFloor) {

        if(leftPattern) {
            if(!limiting) {
                if(facingRight)
                    this.move(0-stepsLeft,0);
                else
                    this.move(stepsLeft,0);
            }
        }
        else {
            if(!(limiting||noFloor)) {
                if(facingRight)
                    this.move(0-stepsLeft,0);
                else
                    this.move(stepsLeft,0);
            }
        }
    }

    public final int getCenterX() {

        return this.getX()+middleX;
    }

    public final int getCenterY() {

        return this.getY()+middleY;
    }

    /**
     * False for stationary types and while a melee wind-up or a shot is under way.
     */
    public final boolean isReady() {

        if(speed == 0)
            return false;
        else if(hitStarted) return false;
        else if(attacking) return false;
        return true;
    }

    /**
     * Measures distance from the enemy centre to charX and turns toward the character unless the
     * last bounce border lies between them: facing left with the character to the right, it turns
     * only if the enemy is right of the border or the character's world x (charX+scrollX) is left
     * of it. A difference of 0 counts as left, and turnAround stays set for the tick even after
     * turning.
     */
    public final void faceTarget(int charX,int scrollX) {
        int dif=charX - getCenterX();
        turnAround=false;
        if(dif > 0) {
            this.distance=dif;
            targetRight=true;
            if(!facingRight) {
                turnAround=true;
                if(worldX > turnBorderPos) {
                    turn();
                } else if(charX + scrollX < turnBorderPos) {
                    turn();
                }
            }
        }
        else {
            this.distance=0 - dif;
            targetRight=false;
            if(facingRight) {
                turnAround=true;
                if(worldX < turnBorderPos) {
                    turn();
                } else if(charX + scrollX > turnBorderPos) {
                    turn();
                }
            }
        }
    }

   private void turn() {

       speed=0 - speed;
       facingRight=!facingRight;
   }


    /**
     * Turrets report false but fix targetRight to their facing side; others test vertical overlap,
     * e.g. enemy y 48 height 24 and character y 60 height 30 overlap since 90 > 48 and 60 < 72.
     */
    public final boolean isInRow(int chY,int charHeight) {

        if(type==58) {
            targetRight=false;
            return false;
        }
        if(type==57) {
            targetRight=true;
            return false;
        }
        else if(chY+charHeight > this.getY() && chY < this.getY()+this.height)
            return true;
        else return false;
    }

    /**
     * Checks in order: turrets never strike; under 2 px a seeing enemy hits by contact if the
     * character is on the ground; a turning enemy cannot strike; inside reach it starts the
     * wind-up unless in knockback and reports a hit only on hitFrame, which animateThenSettle
     * reaches as finalFrame.
     */
    public final boolean isInStrikeRange(boolean charOnGround) {

        if(this.type==58) {
            return false;
        }
        if(this.type==57) {
            return false;
        }
        if(distance < 2 && !neverSeesChar)return charOnGround;
        else if(turnAround) {
            return false;
        }
        else if((distance < reach)) {
            if(!animating)hitStarted=true;
            if(type==54){
                if(this.getFrame() == hitFrame ||
                this.getFrame() == hitFrame+1)return true;
                return false;
            }
            if(this.getFrame() == hitFrame)return true;
            return false;

        }
        else return false;
    }

     /**
      * Shooters start attacking when distance is below attackDistance, but seeing enemies leave
      * distances under 48 px to melee, so with attackDistance 60 shots are chosen at 48 to 59 px.
      */
     public final void tryAggro() {

        if(!hitPossible)return;
        if(turnAround)return;
        else if(!neverSeesChar && this.distance < 48)
            return;
        if(this.distance < attackDistance)
            attacking=true;
    }

     /**
      * A hit counts only when charLeft differs from targetRight, e.g. charLeft true with the
      * character last found on the enemy's left; during knockback it returns true but deals no
      * damage, otherwise it cancels any wind-up and subtracts attackStrength from health.
      */
     public final boolean takeHit(boolean charLeft,int attackStrength) {
        if(neverSeesChar)return false;
        if((charLeft && this.targetRight) || (!charLeft && !this.targetRight))return false;
        else if(!animating) {
            hitStarted = false;
            health -= attackStrength;
        }
        return true;
    }

    /**
     * Only shooting types reach the projectile, and spawnEnemy gives each of them one.
     */
    public final boolean hasVisibleProjectile() {
        if(!hitPossible)return false;
        return this.projectile.isVisible();
    }


}
