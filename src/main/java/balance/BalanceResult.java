package balance;

import java.util.ArrayList;

/**
 * The point balance of a card (/v2_get_point): the points now, the points about to expire and the
 * history.
 */
public class BalanceResult {
    public boolean success;
    public int now;
    public int expiring;
    public ArrayList<BalanceEntry> entries;
}
