/*
 * Mutable holder for one class's report entry: a name-keyed map of MethodDetail objects, used and
 * unused method counts, a text state, and first and last seen times. Callers fill it through
 * setters. Nothing here computes the counts from the map, so they must be set to match it.
 */
package com.lanmeno.icclient.codeinventory.report;

import java.time.LocalDateTime;
import java.util.SortedMap;
import java.util.TreeMap;

public class ClassDetail {
    /**
     * TreeMap keeps keys in natural String order, so methods are listed alphabetically. The getter
     * hands out this live map rather than a copy.
     */
    SortedMap<String, MethodDetail> methods = new TreeMap<>();

    int methodsUsed;

    int methodsUnused;

    String state;


    LocalDateTime firstSeen;

    LocalDateTime lastSeen;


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

    public SortedMap<String, MethodDetail> getMethods() {
        return methods;
    }

    public void setMethods(SortedMap<String, MethodDetail> methods) {
        this.methods = methods;
    }

    public int getMethodsUsed() {
        return methodsUsed;
    }

    public void setMethodsUsed(int methodsUsed) {
        this.methodsUsed = methodsUsed;
    }

    public int getMethodsUnused() {
        return methodsUnused;
    }

    public void setMethodsUnused(int methodsUnused) {
        this.methodsUnused = methodsUnused;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

}
