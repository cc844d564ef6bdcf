/*
 * Loads a level's tile map from a text resource and streams it into a 7-column TiledLayer as the
 * camera moves. initLevel picks the visible row count, then loadLevel parses the map and, on a
 * world change, rebuilds the tile layer before the first scrollTo. scrollTo refills the layer
 * whenever the camera crosses a tile boundary and turns spawn codes in view into enemies or
 * platforms, overwriting them in tileMap so each appears once. tileMap is indexed [row][column]
 * and shared with other code through its public field.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class LevelMap {

    public static byte[][] tileMap;
    /**
     * Rows held by the tile layer; initLevel raises it to 7 or 8 on taller screens.
     */
    public static int visibleRows=6;
    private static Image platformImage;
    private static Image tilesImage;
    public static int spawnCount;
    public static Enemy2[] spawnedSprites=new Enemy2[5];
    public static int mapRows,mapColumns;
    public static TiledLayer tileLayer;
    /**
     * Tile offset of the last refill; -1 forces the next scrollTo to refill.
     */
    private static int lastTileX,lastTileY;

    /**
     * Platform and tile images are kept across levels of the same world.
     */
    public static final void releaseImages() {

        if(GameScreen.worldChanged()) {
            tilesImage = platformImage = null;
        }


    }

    /**
     * Drops the previous layer and image and requests collection before loading the new world's
     * tiles, named by world number, e.g. /bc2.i.
     */
    public final static void createTileLayer() throws Exception {

        tileLayer=null;
        tilesImage= null;
        System.gc();
        Thread.sleep(500);
        tilesImage=Image.createImage("/bc"+GameScreen.bgWorld+".i");
        tileLayer=new TiledLayer(7,visibleRows,tilesImage,24,24);
    }

    public final static void initLevel() throws Exception {

        lastTileX=lastTileY=-1;
        // Screen height above 170 gives 8 rows, above 140 gives 7; otherwise the current value
        // stays, 6 at start.
        if(GameScreen.screenHeight>170)visibleRows=8;
        else if(GameScreen.screenHeight>140)visibleRows=7;
        spawnCount=0;
        if(GameScreen.worldChanged())
            platformImage = Image.createImage("/pf"+GameScreen.bgWorld+".i");
       
        loadLevel();
    }

    private static void loadLevel() throws Exception {

        parseMapFile();
        // The layer is rebuilt only on a world change, yet scrollTo still refills it because
        // initLevel reset lastTileX and lastTileY.
        if(GameScreen.worldChanged())
            createTileLayer();

        scrollTo(0,0);
    }

    private static void parseMapFile() throws Exception {

        byte c=0;
        byte temp=0;
        int map_width=0;
        int map_height=0;
        int cursor=0;
        int partsIndex=0;
        // cursor and partsIndex advance together through the header scan; partsIndex alone
        // continues into the cells.
        byte[] readData=readResource("/m"+GameScreen.level+".l");
        boolean tilesAmount=true;
        // header "[rows,columns]" gives the map size
        for(; tilesAmount ;) {

            temp = readData[cursor];

            // Numbers are built as digit plus ten times the previous value, e.g. "[12,30]" gives
            // 12 rows and 30 columns, and partsIndex ends on the closing bracket.
            if(temp == '[') {
                boolean tilesLengthTemp=true;
                int heightAcc=0;
                byte ch=0;
                while(tilesLengthTemp) {
                    partsIndex++;
                    ch = readData[partsIndex];
                    if(ch != ',') {
                        map_height = (ch - '0') + heightAcc;
                    }
                    else tilesLengthTemp=false;
                    heightAcc=map_height*10;
                }
                int widthAcc=0;
                tilesLengthTemp=true;
                while(tilesLengthTemp) {
                    partsIndex++;
                    ch =readData[partsIndex];
                    if(ch != ']') {
                        map_width = (ch - '0') + widthAcc;
                    }
                    else tilesLengthTemp=false;
                    widthAcc=map_width*10;
                }
                tilesAmount=false;
                break;
            }
            partsIndex++;
            cursor++;
        }

        // The old map reference is dropped and collection requested before the new array is
        // allocated.
        tileMap=null;
        System.gc();
        Thread.sleep(200);
        tileMap=new byte[map_height][map_width];
        mapRows=map_height;
        mapColumns=map_width;
        // cells: '(' starts the map, ',' next column, ';' next row, ')' ends it;
        // an empty cell ",," is stored as 0, any number n as n+1
        int byteCursor=0;
        int tilesIndexX=0;
        int tilesIndexY=0;
        int parenthAmount=0;
        boolean tilesTemp=true;
        while(tilesTemp) {

            switch (readData[partsIndex]) {

                case 41: { //')'
                    tilesTemp=false;
                break;
                }
                // First cell: an opening parenthesis followed directly by ',' is empty; otherwise
                // digits up to the next ',' form the value, and the loop stops with partsIndex on
                // that ',', which the next pass treats as the next cell.
                case 40: {//ASCII '('
                    parenthAmount=0;
                    boolean empty=true;
                    int tileValue=0;
                    byteCursor=0;
                    while(empty) {

                        byteCursor=readData[partsIndex];
                        partsIndex++;
                        c=readData[partsIndex];
                        if(byteCursor == '(' && c == ',') {

                            tileValue=-1;
                            empty = false;
                        }
                        else if(c != ',') {

                            tileValue=(c - '0') + parenthAmount;
                            parenthAmount=tileValue*10;

                        }
                        else empty=false;

                    }tileValue++;
                    // Stored plus one because TiledLayer numbers tiles from 1 and uses 0 for an
                    // empty cell: "(5," stores 6 and "(," stores 0.
                    tileMap[tilesIndexY][tilesIndexX]=(byte)(tileValue);
                    break;

            }

            // Each ',' moves to the next column; a value ends at ',', ';' or ')', and a separator
            // followed at once by one of them is an empty cell.
            case 44: {//ASCII ','
                parenthAmount=0;
                boolean empty=true;
                int tileValue=0;
                byteCursor=0;
                tilesIndexX++;
                while(empty) {

                    byteCursor=readData[partsIndex];
                    partsIndex++;
                    c=readData[partsIndex];
                    if(byteCursor == ',' && (c == ',' || c == ';' || c == ')')) {

                        tileValue=-1;
                        empty = false;
                    }
                    else if(c != ',' && c != ';' && c != ')') {

                        tileValue=(c - '0') + parenthAmount;
                        parenthAmount=tileValue*10;

                    }
                    else empty=false;

                }
                tileValue++;
                tileMap[tilesIndexY][tilesIndexX]=(byte)(tileValue);
                break;
            }

            case 59: { //ASCII ';'
                // End of Tile Rows of Map
                // reset to start new row
                tilesIndexY++;
                tilesIndexX=0;
                parenthAmount=0;
                boolean empty=true;
                int tileValue=0;
                byteCursor=0;
                // Only ',' ends the first cell of a row, which is written to column 0.
                while(empty) {

                    byteCursor=readData[partsIndex];
                    partsIndex++;
                    c=readData[partsIndex];
                    if(byteCursor == ';' && c == ',') {

                        tileValue=-1;
                        empty = false;
                    }
                    else if(c != ',') {

                        tileValue=(c - '0') + parenthAmount;
                        parenthAmount=tileValue*10;

                    }
                    else empty=false;



                }
                tileValue++;
                tileMap[tilesIndexY][0]=(byte)(tileValue);

            break;
            }            default: {
                // Other bytes, such as line breaks or the header's closing bracket, are skipped.
                partsIndex++;
            }
        }
        }
    }

    /**
     * Reads the whole resource in 512-byte chunks until read signals end of stream; the leading
     * '/' makes the path absolute.
     */
    private static byte[] readResource(String fileName) throws Exception {

        InputStream in = (new Object()).getClass().getResourceAsStream(fileName);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(1024);
        byte[] chunk = new byte[512];
        int chunkRead;
        while((chunkRead = in.read(chunk)) > 0)
            bOut.write(chunk, 0, chunkRead);

        in.close();
        return bOut.toByteArray();
    }

    /**
     * Shifting right by 3 and then dividing by 3 equals dividing by 24 for non-negative pixels: 50
     * >> 3 = 6 and 6 / 3 = 2.
     */
    public final static int pixelsToTiles(int pixelPos) {
        return ((pixelPos>>3)/3);
    }

    /**
     * 3 tiles give 48 + 24 = 72 px.
     */
    public final static int tilesToPixels(int tilePos) {
        return (tilePos<<4)+(tilePos<<3);//*24
    }

    /**
     * The map window starts at the camera's tile offset; tileMap must extend visibleRows rows and
     * 7 columns past it, or the lookup runs outside the array.
     */
    public final static void scrollTo(int cameraX,int cameraY) {

        int xTileOffset = pixelsToTiles(cameraX);
        int yTileOffset = pixelsToTiles(cameraY);
        if(lastTileX != xTileOffset || lastTileY != yTileOffset) {
            lastTileX=xTileOffset;
            lastTileY=yTileOffset;
            for(int row = 0;row < visibleRows;row++) {

                for(int column = 0;column<7 ;column++) {
                        byte tileType;
                        // tile codes from 51 up spawn objects and are replaced in the map
                        if((tileType=tileMap[lastTileY+row][lastTileX+column]) >= 51) {
                            byte tileLeft=0;
                            // Code 51 becomes a platform and 52 and up become enemies; the screen
                            // position is the cell's tile position and the stage offset is the
                            // window's origin in pixels.
                            if(tileType>=52){
                                tileLeft=EnemyManager.spawnEnemy(tileType,tilesToPixels(column),tilesToPixels(row),tilesToPixels(lastTileX),tilesToPixels(lastTileY));
                            }else spawnSpecial(tileType,tilesToPixels(column),tilesToPixels(row),tilesToPixels(lastTileX),tilesToPixels(lastTileY));
                            // Overwritten with 0, or 28 for turrets, so scrolling back does not
                            // spawn the object again.
                            tileMap[lastTileY+row][lastTileX+column]=tileLeft;
                            tileLayer.setCell(column,row,tileLeft);
                        }else tileLayer.setCell(column,row,tileType);

                }
            }
        }
        // Sub-tile scroll: the layer shifts left by the remainder, e.g. camera x 50 is tile 2 with
        // the layer at x -2.
        tileLayer.setPosition(-(cameraX%24),-(cameraY%24));

    }

    /**
     * Maps codes 1-6, 7-12 and 13-18 to groups 1, 2 and 3; any other value, 0 included, also gives
     * 1.
     */
    public final static byte getTileGroup(byte index) {

        int tileID=1;
        if(index>=1 && index<=6)tileID=1;
        else if(index>=7 && index<=12)tileID=2;
        else if(index>=13 && index<=18)tileID=3;
        return (byte)tileID;

    }

    /**
     * Only code 51 creates an object, built from the world's platform image and inserted at layer
     * index 2; spawnedSprites holds at most 5, and initLevel resets spawnCount.
     */
    private static void spawnSpecial(byte type,int screenX,int screenY ,int currentstageX,int currentstageY) {

        Enemy2 spec=null;
        switch(type) {
            case 51:
            spec=new Enemy2(platformImage,24,24,2);
            break;
        }
        if(spec!=null)
        {spec.placeAt(screenX,screenY,currentstageX,currentstageY);
            spawnedSprites[spawnCount++]=spec;
            GameScreen.layerManager.insert(spec,2);
        }
    }
}
