/*
 * Holds code inventory details in a sorted set and merges in the details of another report of the
 * same type.
 */
package com.lanmeno.icclient.report.codeinventory;

import com.lanmeno.icclient.report.Report;

import java.util.SortedSet;
import java.util.TreeSet;

public class CodeInventoryReport extends Report {
    /**
     * A TreeSet orders entries by the natural ordering of CodeInventoryDetail and keeps one entry
     * for any that compare equal, so merging the same detail twice stores it once.
     */
    SortedSet<CodeInventoryDetail> data = new TreeSet<>();

    @SuppressWarnings("unused")
    public SortedSet<CodeInventoryDetail> getData() {
        return data;
    }

    @SuppressWarnings("unused")
    public void setData(SortedSet<CodeInventoryDetail> data) {
        this.data = data;
    }

    @Override
    public <T extends Report> void mergeWith(T other) {
        // Reports of any other type are ignored.
        if (! (other instanceof CodeInventoryReport)) {
            return;
        }
        CodeInventoryReport otherReport = (CodeInventoryReport) other;

        data.addAll(otherReport.getData());
    }
}
