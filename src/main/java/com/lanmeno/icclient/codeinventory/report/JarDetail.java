/*
 * Mutable holder for one jar's report entry, one level above ClassDetail: a name-keyed map of
 * ClassDetail objects, method and class usage counts, a true or false state, and first and last
 * seen times. No count is derived from the map here, so whoever builds the report sets each one.
 */
package com.lanmeno.icclient.codeinventory.report;

import java.time.LocalDateTime;
import java.util.SortedMap;
import java.util.TreeMap;

public class JarDetail {
    /**
     * Kept in natural String order of class name. getClasses returns this same map, so entries
     * added through it appear in the report.
     */
    SortedMap<String, ClassDetail> classes = new TreeMap<>();
    int methodsUsed;

    int methodsUnused;

    int classesUsed;

    int classesUnused;

    /**
     * Unlike ClassDetail, where state is free text, a jar's state is only true or false.
     */
    boolean state;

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

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public SortedMap<String, ClassDetail> getClasses() {
        return classes;
    }

    public void setClasses(SortedMap<String, ClassDetail> classes) {
        this.classes = classes;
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

    public int getClassesUsed() {
        return classesUsed;
    }

    public void setClassesUsed(int classesUsed) {
        this.classesUsed = classesUsed;
    }

    public int getClassesUnused() {
        return classesUnused;
    }

    public void setClassesUnused(int classesUnused) {
        this.classesUnused = classesUnused;
    }
}
