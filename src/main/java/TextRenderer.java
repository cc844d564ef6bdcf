import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    private static Font smallFont;
    private static Font largeFont;
    private static Font font;

    public static final void init() {

        smallFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        largeFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
        font=smallFont;
    }

    public static final void setLargeFont(boolean large) {
        font=large ? largeFont : smallFont;
    }

    public static final int drawText(Graphics g,String text,int x,int y) {
        g.setFont(font);
        return layout(g,text,x,y);
    }

    public static final int measureText(String text,int x,int y) {
        return layout(null,text,x,y);
    }

    // breaks the text between words before the right edge of the screen,
    // each further line starting again at x; returns the y below the last line
    private static int layout(Graphics g,String text,int x,int y) {

        int start=0;
        while(start < text.length()) {
            int end=text.length();
            while(end > start+1 && x+font.substringWidth(text,start,end-start) > GameScreen.screenWidth) {
                int space=text.lastIndexOf(' ',end-1);
                // a word wider than the line breaks where it meets the edge
                end=space > start ? space : end-1;
            }
            if(g!=null)
                g.drawSubstring(text,start,end-start,x,y,Graphics.TOP|Graphics.LEFT);
            y+=font.getHeight();
            for(start=end;start < text.length() && text.charAt(start)==' ';start++) {
            }
        }
        return y;
    }

    public static final int textWidth(String text) {
        return font.stringWidth(text);
    }

    public static final int centerX(String text) {
        return (GameScreen.screenWidth-textWidth(text)) >> 1;
    }

    public static final int rightX(String text) {
        return GameScreen.screenWidth-textWidth(text);
    }

    // "MAX": the taller font's height; "MIN" and "SMALL": the small font's
    public static final int keyHeight(String key) {
        if(key.equals("MAX"))
            return Math.max(smallFont.getHeight(),largeFont.getHeight());
        return smallFont.getHeight();
    }

    // "SMALL": one character of the small font
    public static final int keyWidth(String key) {
        return smallFont.charWidth('A');
    }
}
