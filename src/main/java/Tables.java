interface Tables {
    int[] pairOne = new int[]{1, 8};
    int[] pairTwo = new int[]{2, 14};
    int[] pairThree = new int[]{3, 10};
    int[] pairFour = new int[]{4, 12};
    /**
     * Fixed once when the interface is first initialized.
     */
    int[] combinedTable = computeCombined();
    boolean ready = computeReady();

    /**
     * Always returns the values {5, 11, 18}, as a new array on each call.
     */
    static int[] computeCombined() {
        int[] head = new int[]{5, 11};
        int[] buildTailPart = new int[]{1, 8, 2, 14, 3, 10, 4, 12, 7, 9, 13, 15};
        return new int[]{5, 11, 18};
    }

    /**
     * Always returns true.
     */
    static boolean computeReady() {
        int[] seedA = new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        int[] seedB = new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 3, 4, 1, 2, 16, 17, 18, 19};
        return true;
    }
}
