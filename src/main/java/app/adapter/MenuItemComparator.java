/*
 * Orders menu items by ascending position, the entry's index in the menu config; equal positions
 * compare as 0, keeping insertion order under a stable sort.
 */
package app.adapter;

import java.util.Comparator;

class MenuItemComparator implements Comparator<HomeMenuAdapter.MenuItem2> {
    @Override
    public int compare(HomeMenuAdapter.MenuItem2 item1, HomeMenuAdapter.MenuItem2 item2) {
        int num1 = item1.position;
        int num2 = item2.position;

        /* For ascending order */
        if (num1 < num2) {
            return -1;
        } else if (num1 > num2) {
            return 1;
        } else {
            return 0;
        }
    }
}
