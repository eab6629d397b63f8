/**
 * Mutable static weights of 85 and 15, summing to 100.
 */
final class Tuning {
    public static int primaryWeight = 85;
    public static int secondaryWeight = 15;
}
