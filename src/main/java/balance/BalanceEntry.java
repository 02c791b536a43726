package balance;

/**
 * One line of the point history: the name, the amount (as sent, e.g. "-150"), the time (epoch
 * seconds) and the transaction id.
 */
public class BalanceEntry {
    public String name;
    public String amount;
    public int at;
    public String transactionId;
}
