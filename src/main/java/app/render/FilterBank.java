/*
 * Fills all 1434 slots with separate LowPassFilter instances, so no slot is null and each filter
 * keeps its own state.
 */
package app.render;

public final class FilterBank {
    public final LowPassFilter[] filters = new LowPassFilter[1434];

    public FilterBank() {
        int i = 0;
        int size = 1434;

        while (i < size) {
            this.filters[i] = new LowPassFilter();
            i++;
        }
    }
}
