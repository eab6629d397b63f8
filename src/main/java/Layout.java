/** Sizes derived from the screen size. */
interface Layout {
    int sideMargin = computeSideMargin();
    /**
     * Reads sideMargin, so it must stay declared below it; width 240 gives sideMargin 180 and centerX
     * 30.
     */
    int centerX = computeCenterX();
    int bottomInset = Game.screenWidth - 20;
    int bottomOffset = Game.screenHeight - 50;
    /**
     * Always 10, whatever the width.
     */
    int halfInset = (Game.screenWidth - bottomInset) >> 1;
    boolean ready = computeReady();

    static int computeSideMargin() { return Game.screenWidth - 60; }

    static int computeCenterX() { return (Game.screenWidth - sideMargin) >> 1; }

    static boolean computeReady() { return true; }
}
