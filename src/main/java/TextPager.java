import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    private static int charIndex;
    private static byte lineIndex;
    private static byte pageIndex;
    private static boolean showWholePage;
    private static String[][] pages;
    private static int styleCode;
    private static boolean styleActive;
    private static int scrollOffset = 0;

    public static void drawPageText(final Graphics graphics, final String s, final int color, final int x, final int y, final int width, final int height) {
        if (pages == null) {
            layoutText(s, width, height);
        }
        final int visibleChars = TextPager.charIndex;
        graphics.setFont(FontConfig.font);
        graphics.setColor(color);
        for (int i = 0; i < TextPager.pages[pageIndex].length; ++i) {
            if (i < TextPager.lineIndex) {
                graphics.drawString(TextPager.pages[pageIndex][i], x, y + FontConfig.lineHeight * i, 20);
            }
        }
        // The current line is revealed one character per call
        if (TextPager.lineIndex < TextPager.pages[pageIndex].length) {
            if (visibleChars > 0) {
                graphics.drawSubstring(TextPager.pages[pageIndex][TextPager.lineIndex], 0, visibleChars, x, y + FontConfig.lineHeight * TextPager.lineIndex, 20);
            }
            if (visibleChars < TextPager.pages[pageIndex][TextPager.lineIndex].length()) {
                ++TextPager.charIndex;
                return;
            }
            TextPager.charIndex = 0;
            ++TextPager.lineIndex;
        }
    }

    public static void drawOutlinedText(final Graphics graphics, final String s, final int color, final int ignored, final int x, final int y, final int width, final int height) {
        if (pages == null) {
            layoutText(s, width, height);
        }
        final int visibleChars = TextPager.charIndex;
        graphics.setFont(FontConfig.font);
        graphics.setColor(color);
        for (int i = 0; i < TextPager.pages[pageIndex].length; ++i) {
            if (i < TextPager.lineIndex) {
                final String line = TextPager.pages[pageIndex][i];
                final int lineY = y + FontConfig.lineHeight * i;
                final int anchor = 20;
                final int outlineColor = 0;
                int lineX = x;
                // -1 centers the line horizontally
                if (lineX == -1) {
                    lineX = (Game.viewWidth - FontConfig.font.stringWidth(line)) / 2;
                }
                graphics.setFont(FontConfig.font);
                graphics.setClip(0, 0, Game.viewWidth, Game.viewHeight);
                if (outlineColor >= 0) {
                    graphics.setColor(outlineColor);
                    graphics.drawString(line, lineX + 1, lineY, anchor);
                    graphics.drawString(line, lineX - 1, lineY, anchor);
                    graphics.drawString(line, lineX, lineY + 1, anchor);
                    graphics.drawString(line, lineX, lineY - 1, anchor);
                }
                graphics.setColor(color);
                graphics.drawString(line, lineX, lineY, anchor);
            }
        }
        if (TextPager.lineIndex < TextPager.pages[pageIndex].length) {
            int lineX = x;
            // -1 centers the line where it will stand once it is whole
            if (lineX == -1) {
                lineX = (Game.viewWidth - FontConfig.font.stringWidth(TextPager.pages[pageIndex][TextPager.lineIndex])) / 2;
            }
            if (visibleChars > 0) {
                graphics.setColor(0);
                graphics.drawSubstring(TextPager.pages[pageIndex][TextPager.lineIndex], 0, visibleChars, lineX + 1, y + FontConfig.lineHeight * TextPager.lineIndex, 20);
                graphics.drawSubstring(TextPager.pages[pageIndex][TextPager.lineIndex], 0, visibleChars, lineX - 1, y + FontConfig.lineHeight * TextPager.lineIndex, 20);
                graphics.drawSubstring(TextPager.pages[pageIndex][TextPager.lineIndex], 0, visibleChars, lineX, y + FontConfig.lineHeight * TextPager.lineIndex + 1, 20);
                graphics.drawSubstring(TextPager.pages[pageIndex][TextPager.lineIndex], 0, visibleChars, lineX, y + FontConfig.lineHeight * TextPager.lineIndex - 1, 20);
                graphics.setColor(color);
                graphics.drawSubstring(TextPager.pages[pageIndex][TextPager.lineIndex], 0, visibleChars, lineX, y + FontConfig.lineHeight * TextPager.lineIndex, 20);
            }
            if (visibleChars < TextPager.pages[pageIndex][TextPager.lineIndex].length()) {
                ++TextPager.charIndex;
                return;
            }
            TextPager.charIndex = 0;
            ++TextPager.lineIndex;
        }
    }

    private static void layoutText(final String s, final int width, final int height) {
        final Font font = FontConfig.font;
        int maxWidth = width;
        String text = s;
        String[] lines;
        if (s != null) {
            if (maxWidth < font.charWidth('\u54c8')) {
                maxWidth = font.charWidth('\u54c8');
            }
            int index = 0;
            int lineWidth = 0;
            final Vector vector = new Vector();
            while (text.length() > index) {
                final char ch;
                if ((ch = text.charAt(index)) == ' ') {
                    TextPager.styleActive = false;
                }
                switch (ch) {
                    case '\b': {
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(index);
                        text = buffer.toString();
                        continue;
                    }
                    case '\t': {
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(index);
                        buffer.insert(index, "\u3000\u3000");
                        text = buffer.toString();
                        continue;
                    }
                    case '\n': {
                        vector.addElement(text.substring(0, index));
                        text = text.substring(index + 1);
                        lineWidth = 0;
                        index = 0;
                        continue;
                    }
                    case '\f': {
                        // Page break marker
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(index);
                        text = buffer.toString();
                        vector.addElement("\u4e0b\u4e00\u9875");
                        continue;
                    }
                    case '\r': {
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(index);
                        text = buffer.toString();
                        continue;
                    }
                    case '\u0001':
                    case '\u0002':
                    case '\u0003':
                    case '\u0004':
                    case '\u0005':
                    case '\u0006':
                    case '\u0007':
                    case '\u000b':
                    case '\u000e':
                    case '\u000f':
                    case '\u0011': {
                        // Style control characters select the style code and are taken out of the text
                        text = text.substring(0, index) + text.substring(index + 1);
                        if (ch == '\u0001') {
                            TextPager.styleCode = 1;
                        }
                        if (ch == '\u0002') {
                            TextPager.styleCode = 2;
                        }
                        if (ch == '\u0003') {
                            TextPager.styleCode = 3;
                        }
                        if (ch == '\u0004') {
                            TextPager.styleCode = 4;
                        }
                        if (ch == '\u0005') {
                            TextPager.styleCode = 5;
                        }
                        if (ch == '\u0006') {
                            TextPager.styleCode = 6;
                        }
                        if (ch == '\u0007') {
                            TextPager.styleCode = 7;
                        }
                        if (ch == '\u000b') {
                            TextPager.styleCode = 13;
                        }
                        if (ch == '\u000f') {
                            TextPager.styleCode = 17;
                        }
                        if (ch == '\u0011') {
                            TextPager.styleCode = 21;
                        }
                        if (ch == '\u000e') {
                            TextPager.styleCode = 16;
                        }
                        if (lineWidth + font.charWidth(ch) > maxWidth) {
                            vector.addElement(text.substring(0, index));
                            text = text.substring(index);
                            lineWidth = 0;
                            index = 0;
                        }
                        else {
                            lineWidth += font.charWidth(ch);
                        }
                        styleActive = true;
                        continue;
                    }
                    default: {
                        if (lineWidth + font.charWidth(ch) > maxWidth) {
                            vector.addElement(text.substring(0, index));
                            text = text.substring(index);
                            lineWidth = 0;
                            index = 0;
                            continue;
                        }
                        lineWidth += font.charWidth(ch);
                        ++index;
                        continue;
                    }
                }
            }
            vector.addElement(text);
            lines = new String[vector.size()];
            vector.copyInto(lines);
        }
        else {
            lines = null;
        }
        TextPager.pages = paginate(lines, height / FontConfig.lineHeight);
        TextPager.pageIndex = 0;
        TextPager.lineIndex = 0;
        TextPager.charIndex = 0;
        if (TextPager.showWholePage) {
            showFullPage();
        }
        TextPager.showWholePage = false;
    }

    public static void showFullPage() {
        TextPager.lineIndex = (byte)TextPager.pages[TextPager.pageIndex].length;
    }

    public static boolean isPageComplete() {
        if (TextPager.lineIndex >= TextPager.pages[TextPager.pageIndex].length) {
            return true;
        }
        return false;
    }

    public static boolean nextPage() {
        if (TextPager.pageIndex < TextPager.pages.length - 1) {
            ++TextPager.pageIndex;
            TextPager.charIndex = 0;
            TextPager.lineIndex = 0;
            return true;
        }
        return false;
    }

    public static void reset(final boolean force) {
        TextPager.pages = null;
        TextPager.showWholePage = false;
    }

    private static String[][] paginate(final String[] lines, final int linesPerPage) {
        int lineCount = 0;
        int pageCount = 0;
        for (int j = 0; j < lines.length; ++j) {
            if (lines[j].equals("\u4e0b\u4e00\u9875")) {
                if (lineCount == 0) {
                    continue;
                }
            }
            else {
                ++lineCount;
                if (lineCount % linesPerPage != 0 && j != lines.length - 1) {
                    continue;
                }
            }
            ++pageCount;
            lineCount = 0;
        }
        if (pageCount == 0) {
            pageCount = 1;
        }
        final Vector vector = new Vector();
        final String[][] result = new String[pageCount][];
        pageCount = 0;
        lineCount = 0;
        for (int k = 0; k < lines.length; ++k) {
            if (lines[k].equals("\u4e0b\u4e00\u9875")) {
                if (lineCount == 0) {
                    continue;
                }
            }
            else {
                ++lineCount;
                vector.addElement(lines[k]);
                if (lineCount % linesPerPage != 0 && k != lines.length - 1) {
                    continue;
                }
            }
            result[pageCount] = new String[vector.size()];
            vector.copyInto(result[pageCount]);
            vector.removeAllElements();
            ++pageCount;
            lineCount = 0;
        }
        System.gc();
        return result;
    }

    public static int getStyleCode() {
        return TextPager.styleCode;
    }

    public static void drawScrolling(final Graphics graphics, final String s, final int ignored, final int top, final int width, final int height) {
        graphics.setClip(20, top, width, height);
        --TextPager.scrollOffset;
        drawPageText(graphics, s, 0xFFFFFF, 20, top + height + TextPager.scrollOffset, width, 200);
        if (top + height + TextPager.scrollOffset + FontConfig.lineHeight * TextPager.lineIndex < top) {
            TextPager.scrollOffset = 0;
        }
    }

    public static void resetScroll() {
        reset(false);
        TextPager.scrollOffset = 0;
    }

    public static boolean isStyleActive() {
        return TextPager.styleActive;
    }
}
