/*
 * Holds one animation's byte tables together with an atlas number, which starts at -1 and which
 * updateImage maps to one of five shared Game sprite images. getValue reads entries from table,
 * using counts to bound each row.
 */
import javax.microedition.lcdui.Image;

public final class AnimationData {
    Image image;
    int atlas;
    byte[] header;
    byte[] data;
    byte[][] rowIndex;
    byte[][] table;
    byte[] counts;
    byte[] flags;
    short[] offsets;
    int[] buffer;

    public AnimationData() {
        this.buffer = new int[7];
        this.atlas = -1;
    }

    final boolean updateImage() {
        // Atlas numbers outside 0..4 leave the image unchanged, and the method always returns true.
        switch (this.atlas) {
            case 0:
                this.image = Game.firstSprite;
                break;
            case 1:
                this.image = Game.secondSprite;
                break;
            case 2:
                this.image = Game.thirdSprite;
                break;
            case 3:
                this.image = Game.fourthSprite;
                break;
            case 4:
                this.image = Game.fifthSprite;
                break;
        }
        return true;
    }

    /**
     * Returns -1 when either index is out of range, so a caller can probe without bounds checks.
     * Otherwise it reads the even slot 2n of row i as a sign-extended byte; for example, n = 3
     * reads table[i][6].
     */
    public final int getValue(final int i, final int n) {
        return (i < 0 || i >= this.counts.length || n < 0 || n >= this.counts[i]) ? -1 : this.table[i][n << 1];
    }
}
