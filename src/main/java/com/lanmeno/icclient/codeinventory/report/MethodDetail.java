package com.lanmeno.icclient.codeinventory.report;

import java.time.LocalDateTime;

/**
 * Per-method entry of the combined report. state is "used" for methods taken from the Code
 * Inventory report and "unused" for those only found by scanning.
 */
public class MethodDetail {
    String state;

    LocalDateTime firstSeen;

    LocalDateTime lastSeen;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public LocalDateTime getFirstSeen() {
        return firstSeen;
    }

    public void setFirstSeen(LocalDateTime firstSeen) {
        this.firstSeen = firstSeen;
    }

    public LocalDateTime getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(LocalDateTime lastSeen) {
        this.lastSeen = lastSeen;
    }
}
