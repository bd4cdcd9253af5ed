/*
 * Maps a JSON description of a CPU to typed fields with Jackson, using spaced labels as keys. Any
 * key that matches no labeled field is passed to addOtherStuff and kept in otherStuff. When the
 * object is written back, getOtherStuff emits those entries again, so unknown keys survive a read
 * and write.
 */
package com.lanmeno.icclient.report.instance;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class CPUInfo {
    /**
     * The JSON keys are the quoted labels, not the field names; a numeric label missing from the
     * input leaves its field at 0.
     */
    @JsonProperty("Number of Processors") int numProcessors;
    @JsonProperty("Number of Assigned Logical Cores") int numLogicCores;
    @JsonProperty("CPU Vendor") String cpuVendor;
    @JsonProperty("CPU Model Name") String cpuModel;
    @JsonProperty("Number of Physical Cores") int numPhysicalCores;

    /**
     * Holds every input key not bound to a labeled field; a key that appears twice keeps its last
     * value.
     */
    Map<String, Object> otherStuff = new HashMap<>();

    @SuppressWarnings("unused")
    public int getNumProcessors() {
        return numProcessors;
    }

    @SuppressWarnings("unused")
    public void setNumProcessors(int numProcessors) {
        this.numProcessors = numProcessors;
    }

    @SuppressWarnings("unused")
    public int getNumLogicCores() {
        return numLogicCores;
    }

    @SuppressWarnings("unused")
    public void setNumLogicCores(int numLogicCores) {
        this.numLogicCores = numLogicCores;
    }

    @SuppressWarnings("unused")
    public String getCpuVendor() {
        return cpuVendor;
    }

    @SuppressWarnings("unused")
    public void setCpuVendor(String cpuVendor) {
        this.cpuVendor = cpuVendor;
    }

    @SuppressWarnings("unused")
    public String getCpuModel() {
        return cpuModel;
    }

    @SuppressWarnings("unused")
    public void setCpuModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    @SuppressWarnings("unused")
    public int getNumPhysicalCores() {
        return numPhysicalCores;
    }

    @SuppressWarnings("unused")
    public void setNumPhysicalCores(int numPhysicalCores) {
        this.numPhysicalCores = numPhysicalCores;
    }

    /**
     * As the any-getter, each map entry is written as a top-level property beside the labeled
     * ones, not as a nested object.
     */
    @SuppressWarnings("unused")
    @JsonAnyGetter
    public Map<String, Object> getOtherStuff() {
        return otherStuff;
    }

    @SuppressWarnings("unused")
    public void setOtherStuff(Map<String, Object> otherStuff) {
        this.otherStuff = otherStuff;
    }

    /**
     * Jackson calls this once per unmatched key while reading, adding to whatever map otherStuff
     * holds at that time.
     */
    @JsonAnySetter
    public void addOtherStuff(String key, Object obj) {
        otherStuff.put(key, obj);
    }
}
