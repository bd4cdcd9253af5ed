/*
 * Collects JVM entries in a list, and on merge appends the entries of another JVMInventoryReport.
 */
package com.lanmeno.icclient.report.jvminventory;

import com.lanmeno.icclient.report.Report;

import java.util.ArrayList;
import java.util.List;

public class JVMInventoryReport extends Report {
    /**
     * A list keeps insertion order and duplicates, so merging the same report twice repeats its
     * entries.
     */
    List<JVM> data = new ArrayList<>();

    public List<JVM> getData() {
        return data;
    }

    public void setData(List<JVM> data) {
        this.data = data;
    }

    @Override
    public <T extends Report> void mergeWith(T other) {
        if (! (other instanceof JVMInventoryReport)) {
            return;
        }
        JVMInventoryReport otherReport = (JVMInventoryReport) other;

        data.addAll(otherReport.getData());
    }
}
