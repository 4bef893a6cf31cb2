package com.pelsavio.tmmssuite.wtp.event;

/**
 * Reports how the browser's URL was read: 0 from the address bar area, 1 from the bar's view id.
 */
public class GetUrlFromEvent {
    public final int from;

    public GetUrlFromEvent(int from) {
        this.from = from;
    }
}
