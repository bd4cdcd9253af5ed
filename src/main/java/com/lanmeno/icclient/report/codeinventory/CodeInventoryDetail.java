/*
 * Holds one code inventory entry: the source, class and method names of a method and the times it
 * was first and last seen, with plain getters and setters. Its natural order comes from a single
 * static comparator built over the three names.
 */
package com.lanmeno.icclient.report.codeinventory;

import java.time.LocalDateTime;
import java.util.Comparator;

/**
 * One code inventory record. Records are ordered, and equal ones merged, by source name, class
 * name and method name; nulls come first.
 */
public class CodeInventoryDetail implements Comparable<CodeInventoryDetail> {
    private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());
    /**
     * firstSeen and lastSeen play no part here, so two records that differ only in their times
     * compare as 0, and a sorted set or map keyed by records treats them as one key.
     */
    private static final Comparator<CodeInventoryDetail> ORDER =
            Comparator.comparing(CodeInventoryDetail::getSourceName, NULLS_FIRST)
                    .thenComparing(CodeInventoryDetail::getClassName, NULLS_FIRST)
                    .thenComparing(CodeInventoryDetail::getMethodName, NULLS_FIRST);

    String sourceName;

    String className;

    String methodName;

    LocalDateTime firstSeen;

    LocalDateTime lastSeen;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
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

    @Override
    public int compareTo(CodeInventoryDetail other) {
        // For example, app.jar/A/null sorts before app.jar/A/run(), because a null method name
        // comes first.
        return ORDER.compare(this, other);
    }
}
