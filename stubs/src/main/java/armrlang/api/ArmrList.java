/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * list value, as far as the rules wizard passes URI lists with it.
 */
package armrlang.api;

import java.util.List;

/**
 * An ordered, unmodifiable list of values of the rules language.
 */
public final class ArmrList<T> {

    private final List<T> items;

    public ArmrList(List<T> items) {
        this.items = List.copyOf(items);
    }

    public List<T> items() {
        return items;
    }
}
