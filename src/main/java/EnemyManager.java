/*
 * Static registry that loads per-world enemy images, builds enemies from map tile codes and keeps
 * them in a compact array. LevelMap.scrollTo calls spawnEnemy when a spawn tile comes into view;
 * each enemy and any projectile it has are inserted into GameScreen.layerManager, and removeEnemy
 * takes both out and closes the gap. Images are set only in loadImages, so it has to run before
 * spawnEnemy.
 */
import javax.microedition.lcdui.Image;

public final class EnemyManager {

    /**
     * Live enemies occupy indices 0 to enemyCount-1; the array is never grown, so at most 15 can
     * exist at once.
     */
    public static Enemy[] enemies=new Enemy[15];
    public static int enemyCount;

    private static Image type52Image;
    private static Image type53Image;
    private static Image type54Image;
    private static Image type56Image;
    private static Image type55Image;
    private static Image type57Image;
    private static Image type59Image;
    private static Image projectileImage52;
    private static Image projectileImage53;


    /**
     * Images are dropped only when GameScreen.worldChanged() reports true, so levels in the same
     * world reuse them.
     */
    public static final void releaseImages() {

        if(!GameScreen.worldChanged())return;
        projectileImage52=projectileImage53=null;
        type57Image=null;
        type56Image = null;
        type55Image = null;
        type54Image = null;
        type53Image = null;
        type52Image = null;
        type59Image = null;

    }

    /**
     * enemyCount resets on every call, but images reload only on a world change: world 1 loads
     * types 53 and 56, worlds 2 and 3 load types 55 and 59, and the remaining images are loaded
     * for every world.
     */
    public static final void loadImages() throws Exception {

        enemyCount=0;
        if(!GameScreen.worldChanged())return;
        /* set images for normal enemies */
        switch(GameScreen.bgWorld) {
            case 1:
            type56Image=Image.createImage("/fg.i");
            type53Image=Image.createImage("/yw.i");
              break;
            case 2:
            case 3:
            type55Image=Image.createImage("/sb.i");
            type59Image=Image.createImage("/pp.i");
        }
        type52Image=Image.createImage("/gh.i");
        type54Image=Image.createImage("/pk.i");
        type57Image=Image.createImage("/tw.i");
        projectileImage53 =Image.createImage("/fb.i");
        projectileImage52 =Image.createImage("/ic.i");
    }

    /**
     * Constructor arguments are image, 24x24 frames, speed, reach, attackDistance, hitpoints and
     * reward; type 52 walks 1 px per step, has melee reach 20, shoots under 60 px, has 1 hitpoint
     * and gives 50 points. Returns the tile code that replaces the spawn tile: 28 for turrets,
     * else 0.
     */
    public static final byte spawnEnemy(byte type,int screenX,int screenY,int currentstageX,int currentstageY) {

        Enemy en=null;
        byte tileLeft=0;
        switch(type) {
            case 52:
                en=new Enemy(type52Image,24,24,1,20,60,1,50);
                en.addProjectile(projectileImage52,19,12,4);
                en.setFrameRanges(
                    0,2,2,
                    1,
                    2,1,
                    3,1,
                    2,2);
                break;
            case 53:
                en=new Enemy(type53Image,24,24,1,20,60,1,10);
                en.addProjectile(projectileImage53,5,5,4);
                en.setFrameRanges(
                    0,2,2,
                    1,
                    2,1,
                    3,1,
                    2,2);
                break;
            case 54:
            en=new Enemy(type54Image,24,24,0,18,0,1,0);
                en.setFrameRanges(
                    0,3,0,
                    0,
                    0,0,
                    0,0,
                    0,0);
                break;
            case 55:
                en=new Enemy(type55Image,24,24,1,18,0,3,10);
                en.setFrameRanges(
                    0,2,2,
                    1,
                    2,1,
                    3,1,
                    2,2);
                break;
            case 56:
                en=new Enemy(type56Image,24,24,1,18,0,3,10);
                en.setFrameRanges(
                    0,2,2,
                    1,
                    2,1,
                    3,1,
                    2,2);
            break;
            case 57:
            // Both turret codes share one image and shot image; only the facing differs, which
            // decides the side they fire from.
            case 58:
                en=new Enemy(type57Image,24,24,0,100,0,1,0);
                en.addProjectile(projectileImage53,5,5,4);
                en.setFrameRanges(
                    0,0,0,
                    0,
                    0,0,
                    0,0,
                    0,0);
                // tile left in the map where this enemy stands
                tileLeft= 28;
                en.facingRight=type==57;
                en.applyFlip();
                break;
            case 59:
            en=new Enemy(type59Image,24,24,1,20,60,3,50);
                en.addProjectile(projectileImage53,5,5,4);
                en.setFrameRanges(
                    0,2,2,
                    1,
                    2,1,
                    3,1,
                    2,2);

        }
        // An unrecognised code creates nothing but still returns 0, so its spawn tile is cleared
        // from the map.
        if(en!=null) {
            en.setType(type);
            en.placeAt(screenX,screenY ,currentstageX,currentstageY);
            enemies[enemyCount++]=en;
            GameScreen.layerManager.insert(en,3);
        }
        return tileLeft;
    }

    /**
     * Removes the enemy and its projectile from the layer manager, then shifts later entries down
     * one, keeping order; with 4 enemies, removing index 1 copies indices 2 and 3 to 1 and 2 and
     * clears slot 3.
     */
    public static final void removeEnemy(int x) {
        if(enemies[x].projectile!=null)
            GameScreen.layerManager.remove(enemies[x].projectile);

        GameScreen.layerManager.remove(enemies[x]);
        System.arraycopy( enemies, x+1, enemies, x, enemyCount-x-1);
        enemies[--enemyCount] = null;
    }
}
