package callbacks;

/**
 * Asks the host to load the items newer than the given time.
 */
public interface PagingCallback {
    void loadSince(long since);
}
