import javax.microedition.lcdui.game.Sprite;

/**
 * One kind's sprite definition, read by GameCanvas.loadKind: the frame steps of each pose, the
 * motion records, the body and mouth rectangles of each image frame, and the image sheet.
 */
public final class LevelFlags {
    /**
     * Per pose, two bytes a step: image frame << 5 | ticks.
     */
    byte[][] frames;
    byte[] frameCounts;
    /**
     * Per pose, the motion record it loads.
     */
    byte[] motionIndex;
    /**
     * Four values a record: velX, velY, jumpVel, unused; fixed point, 256 is one pixel.
     */
    short[] motion;
    /**
     * Eight shorts an image frame: body left, top, right, bottom, then the mouth, relative to
     * the actor's origin. Unflipped art faces -x.
     */
    short[] rects;
    AnimationSheet image;

    /**
     * Draws the frame so that its box sits on the frame's body rectangle, mirrored by the flips.
     * Nothing is drawn without an image.
     */
    final void drawFrame(int palette, int frame, int x, int y, boolean flipX, boolean flipY) {
        if (image == null) {
            return;
        }
        int i = frame << 3;
        int left = flipX ? x - rects[i + 2] : x + rects[i];
        int top = flipY ? y - rects[i + 3] : y + rects[i + 1];
        int transform = Sprite.TRANS_NONE;
        if (flipX && flipY) {
            transform = Sprite.TRANS_ROT180;
        } else if (flipX) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipY) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        image.setPalette(palette);
        image.drawFrame(GameCanvas.screenGraphics, frame, left, top, transform);
    }
}
