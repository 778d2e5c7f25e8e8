package com.norrilor.serendipity.internal.lifecycle.woo;

/**
 * One of the user's daily time windows, as minutes of the day.
 */
public class Woo {

    private final int start;
    private final int end;

    public Woo(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "Woo{start=" + start + ", end=" + end + '}';
    }
}
