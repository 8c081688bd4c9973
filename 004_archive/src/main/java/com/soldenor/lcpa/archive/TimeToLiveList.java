package com.soldenor.lcpa.archive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Counts events within a sliding time window: each add stores an expiry time, and getSize drops
 * expired entries before counting.
 */
public class TimeToLiveList {

    private class Element {
        long expires;

        Element(long expires) {
            this.expires = expires;
        }
    }

    private List<Element> contents = Collections.synchronizedList(new ArrayList<Element>());

    /**
     * Adds elements to the list for a given period of time.
     * @param timeToLive Time to live in milliseconds
     */
    public void add(long timeToLive) {
        contents.add(new Element(System.currentTimeMillis() + timeToLive));
    }

    /**
     * Return the current size of the list.
     * @return the number of elements that have not expired yet
     */
    public int getSize() {
        long time = System.currentTimeMillis();
        // An entry expiring at exactly the current millisecond still counts.
        contents.removeIf(element -> element.expires < time);
        return contents.size();
    }

    /**
     * Empties the list.
     */
    public void clear() {
        contents.clear();
    }
}
