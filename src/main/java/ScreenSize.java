/**
 * Screen constants shared by the drawing code.
 */
final class ScreenSize {
    /**
     * The game screen is 240 x 320.
     */
    static final int SCREEN_HEIGHT = 320;
}
