package app;

/**
 * Joins of URL and id pieces.
 */
public class UrlUtils {
    public static String concat(String first, String second) {
        return first + second;
    }
}
