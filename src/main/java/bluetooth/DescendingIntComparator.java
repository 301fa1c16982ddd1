/*
 * Orders Integer values from largest to smallest by reversing their natural comparison.
 */
package bluetooth;

import java.util.Comparator;

public final class DescendingIntComparator implements Comparator {

    @Override

    public final int compare(Object o1, Object o2) {

        return ((Integer) o2).compareTo((Integer) o1);

    }

}
