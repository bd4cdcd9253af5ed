package com.lanmeno.icclient.report.jvminventory;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the JVM inventory; details lists its instances, the most recently heard first.
 */
public class JVM {
    List<JVMInstance> details = new ArrayList<>();

    public List<JVMInstance> getDetails() {
        return details;
    }

    public void setDetails(List<JVMInstance> details) {
        this.details = details;
    }
}
