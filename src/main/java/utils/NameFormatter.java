package utils;

/**
 * The name shown for a comment's writer: the stored name, or "" when there is none.
 */
public class NameFormatter {
    public String format(String name) {
        return name == null ? "" : name;
    }
}
