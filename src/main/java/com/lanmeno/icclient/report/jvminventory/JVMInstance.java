/*
 * A JVM instance entry, carrying only its vmId, with getter and setter.
 */
package com.lanmeno.icclient.report.jvminventory;

public class JVMInstance {
    String vmId;

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }
}
