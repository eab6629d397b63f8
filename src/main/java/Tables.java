/**
 * Constant integer pairs and a three-entry combined table; the arrays are shared, so any write to
 * one is seen by every reader.
 */
interface Tables {
    int[] pairOne = new int[]{1, 8};
    int[] pairTwo = new int[]{2, 14};
    int[] pairThree = new int[]{3, 10};
    int[] pairFour = new int[]{4, 12};
    int[] combinedTable = computeCombined();
    boolean ready = computeReady();

    static int[] computeCombined() {
        return new int[]{5, 11, 18};
    }

    static boolean computeReady() {
        return true;
    }
}
