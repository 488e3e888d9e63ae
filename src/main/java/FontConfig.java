import javax.microedition.lcdui.Font;

/**
 * The one font that TextPager and the game's own text use, and the height of a text line.
 */
public final class FontConfig {
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int lineHeight = font.getHeight();
}
