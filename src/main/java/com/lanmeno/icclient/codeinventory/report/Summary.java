/*
 * Holds report-wide totals that Jackson writes out under the snake_case names given by each
 * JsonProperty, plus a set of jar names recorded as present only in ci. That set is changed
 * through add, check and delete helpers rather than a setter. The counters and the observed time
 * are plain values the caller sets.
 */
package com.lanmeno.icclient.codeinventory.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

public class Summary {

    /**
     * HashSet, so adding a name twice keeps one entry and iteration order is unspecified; the
     * serialized order of names can differ between runs.
     */
    @JsonProperty("jars_only_in_ci")
    Set<String> jars_only_in_ci = new HashSet<>();


    @JsonProperty("jarfiles_used")
    int jarFilesUsed;
    @JsonProperty("jarfiles_unused")
    int jarFilesUnused;
    @JsonProperty("classes_used")
    int classesUsed;
    @JsonProperty("classes_unused")
    int classesUnused;
    @JsonProperty("methods_used")
    int methodsUsed;
    @JsonProperty("methods_unused")
    int methodsUnused;

    @JsonProperty("classes_used_in_jarfiles_used")
    int classesUsedInJarFilesUsed;

    @JsonProperty("classes_unused_in_jarfiles_used")
    int classesUnusedInJarFilesUsed;

    @JsonProperty("methods_used_in_classes_used")
    int methodsUsedInClassesUsed;

    @JsonProperty("methods_unused_in_classes_used")
    int methodsUnusedInClassesUsed;

    /**
     * Carries no JsonProperty, so Jackson names it from its getter as totalMsObserved, unlike the
     * snake_case fields above. It is a long, so it can exceed the int range of the counters.
     */
    long totalMsObserved;




    /**
     * Returns the live set, so callers can change it directly without going through the helpers
     * below.
     */
    public Set<String> getJars_only_in_ci() {
        return jars_only_in_ci;
    }

    /**
     * Adding a name already in the set changes nothing.
     */
    public void add_jar_only_in_ci(String jar) {
        this.jars_only_in_ci.add(jar);
    }

    /**
     * Membership uses String equals and hashCode, so the match is exact and case-sensitive.
     */
    public boolean has_jars_only_in_ci(String jar) {
        return this.jars_only_in_ci.contains(jar);

    }

    /**
     * Removing a name that is not in the set leaves it unchanged and raises no error.
     */
    public void del_jars_only_in_ci(String jar) {
        this.jars_only_in_ci.remove(jar);
    }


    public int getJarFilesUsed() {
        return jarFilesUsed;
    }

    public void setJarFilesUsed(int jarFilesUsed) {
        this.jarFilesUsed = jarFilesUsed;
    }

    public int getJarFilesUnused() {
        return jarFilesUnused;
    }

    public void setJarFilesUnused(int jarFilesUnused) {
        this.jarFilesUnused = jarFilesUnused;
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

    public int getClassesUsedInJarFilesUsed() {
        return classesUsedInJarFilesUsed;
    }

    public void setClassesUsedInJarFilesUsed(int classesUsedInJarFilesUsed) {
        this.classesUsedInJarFilesUsed = classesUsedInJarFilesUsed;
    }

    public int getClassesUnusedInJarFilesUsed() {
        return classesUnusedInJarFilesUsed;
    }

    public void setClassesUnusedInJarFilesUsed(int classesUnusedInJarFilesUsed) {
        this.classesUnusedInJarFilesUsed = classesUnusedInJarFilesUsed;
    }

    public int getMethodsUsedInClassesUsed() {
        return methodsUsedInClassesUsed;
    }

    public void setMethodsUsedInClassesUsed(int methodsUsedInClassesUsed) {
        this.methodsUsedInClassesUsed = methodsUsedInClassesUsed;
    }

    public int getMethodsUnusedInClassesUsed() {
        return methodsUnusedInClassesUsed;
    }

    public void setMethodsUnusedInClassesUsed(int methodsUnusedInClassesUsed) {
        this.methodsUnusedInClassesUsed = methodsUnusedInClassesUsed;
    }

    public long getTotalMsObserved() {
        return totalMsObserved;
    }

    public void setTotalMsObserved(long totalMsObserved) {
        this.totalMsObserved = totalMsObserved;
    }
}
