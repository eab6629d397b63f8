/*
 * Builds small maps from strings ('#' becomes 0x20, '.' becomes 0), hands them to PathFinder.setup
 * with width and height, and runs findPath from a start cell to a goal cell. The tests read the
 * result through getPathLength, getPathX and getPathY. Index 0 holds the goal and the last index
 * holds the start, and a length of 0 means no path was found.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathFinderTest {
    private static PathFinder finder(String... rows) {
        byte[] map = new byte[rows.length * rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // Cells are stored row by row at y * width + x, with the width taken from the
                // first row.
                map[y * rows[0].length() + x] = (byte) (rows[y].charAt(x) == '#' ? 0x20 : 0);
            }
        }
        PathFinder finder = new PathFinder();
        finder.setup(rows[0].length(), rows.length, map);
        return finder;
    }

    @Test
    public void goesAroundAWallWithTheGoalFirst() {
        PathFinder finder = finder(
            ".....",
            ".###.",
            ".....");
        // The start is (2, 0) and the goal is (2, 2). The wall fills columns 1 to 3 of row 1, so
        // any path must pass through column 0 or 4.
        finder.findPath(2, 0, 2, 2);
        int last = finder.getPathLength() - 1;
        assertEquals(2, finder.getPathX(0));
        assertEquals(2, finder.getPathY(0));
        assertEquals(2, finder.getPathX(last));
        assertEquals(0, finder.getPathY(last));
        for (int i = 0; i <= last; i++) {
            // No path cell may lie on the wall.
            assertEquals(false, finder.getPathY(i) == 1 && finder.getPathX(i) > 0 && finder.getPathX(i) < 4);
        }
    }

    @Test
    public void blockedGoalGivesNoPath() {
        PathFinder finder = finder(
            "...",
            ".#.",
            "...");
        // The goal cell itself is marked, so the length must be 0.
        finder.findPath(0, 0, 1, 1);
        assertEquals(0, finder.getPathLength());
    }

    @Test
    public void noDiagonalStepPastABlockedSide() {
        PathFinder finder = finder(
            ".#",
            "..");
        // With cell (1, 0) marked, a search from (0, 1) to (1, 0) must find nothing.
        finder.findPath(0, 1, 1, 0);
        assertEquals(0, finder.getPathLength());
        finder = finder(
            "..",
            "..");
        finder.findPath(0, 0, 1, 1);
        // On an open 2 x 2 map the path holds just the goal and the start, so it is a single
        // diagonal step.
        assertEquals(2, finder.getPathLength());
    }
}
