/*
 * Holds a fixed build timestamp as a Date built from a millisecond constant.
 */
package nl.bellenia.marbles;

import java.util.Date;

public final class BuildInfo {
    public final static Date buildDate = new Date(1662984823468L);
}
