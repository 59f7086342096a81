/*
 * Stand-in for the showcase library's ShowcaseConfig, which no package registry serves: written
 * for this app from its calls; holds only the delay between two items of a sequence.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private long delay = 0;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
