/**
 * Sizes from the screen; height 320 gives gridSpan 2 * (10 + 4) = 28.
 */
interface ScreenMetrics {
    int halfScreenHeight = Game.screenHeight / 2;
    int gridSpan = 2 * ((halfScreenHeight / 16) + 1 + 3);
    int screenArea = Game.screenWidth * Game.screenHeight;
}
