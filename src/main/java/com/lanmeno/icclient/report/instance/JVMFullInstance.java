/*
 * Describes one JVM instance as a bean: identifiers, agent version and revision, start and
 * last-heard times, mailbox, state, tags, a loosely typed jvmInfo map and an Inventory. Two
 * derived getters read system properties from the inventory. getClassPath splits java.class.path
 * into a set of entries, and getRootDir returns user.dir. Both are marked @JsonIgnore, so they
 * appear only in code and not in JSON output. Both return an empty value instead of null when the
 * inventory or the property is absent.
 */
package com.lanmeno.icclient.report.instance;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JVMFullInstance {
    String vmId;
    String agentVersion;
    String agentRevision;
    Inventory inventory;
    long startTime;
    long lastHeardTime;
    String mailbox;
    String state;
    Map<String, String> tags = new HashMap<>();
    /**
     * Raw Map, so entries of any key and value type can be stored here.
     */
    Map jvmInfo = new HashMap<>();

    /**
     * An explicit no-argument constructor lets the object be created empty and filled through the
     * setters.
     */
    public JVMFullInstance() {}

    @SuppressWarnings("unused")
    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    @SuppressWarnings("unused")
    public String getAgentVersion() {
        return agentVersion;
    }

    @SuppressWarnings("unused")
    public Inventory getInventory() {
        return inventory;
    }

    @SuppressWarnings("unused")
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @SuppressWarnings("unused")
    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    @SuppressWarnings("unused")
    public String getAgentRevision() {
        return agentRevision;
    }

    @SuppressWarnings("unused")
    public void setAgentRevision(String agentRevision) {
        this.agentRevision = agentRevision;
    }

    @SuppressWarnings("unused")
    public long getStartTime() {
        return startTime;
    }

    @SuppressWarnings("unused")
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @SuppressWarnings("unused")
    public long getLastHeardTime() {
        return lastHeardTime;
    }

    @SuppressWarnings("unused")
    public void setLastHeardTime(long lastHeardTime) {
        this.lastHeardTime = lastHeardTime;
    }

    @SuppressWarnings("unused")
    public String getMailbox() {
        return mailbox;
    }

    @SuppressWarnings("unused")
    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    @SuppressWarnings("unused")
    public String getState() {
        return state;
    }

    @SuppressWarnings("unused")
    public void setState(String state) {
        this.state = state;
    }

    @SuppressWarnings("unused")
    public Map<String, String> getTags() {
        return tags;
    }

    @SuppressWarnings("unused")
    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    @SuppressWarnings("unused")
    public Map getJvmInfo() {
        return jvmInfo;
    }

    @SuppressWarnings("unused")
    public void setJvmInfo(Map jvmInfo) {
        this.jvmInfo = jvmInfo;
    }

    /**
     * Example: with ':' as separator, "a.jar:b.jar:a.jar" gives {a.jar, b.jar}, so order and
     * repeats are lost. The separator comes from the JVM running this code.
     */
    @JsonIgnore
    public Set<String> getClassPath() {
        if (inventory == null) {
            // The shared empty set cannot be modified, so callers must not add to the result.
            return Collections.EMPTY_SET;
        }
        // The value is cast to String, so a non-String java.class.path entry throws
        // ClassCastException here.
        String cp = (String) inventory.getSystemProperties().get("java.class.path");
        if (cp == null) {
            return Collections.EMPTY_SET;
        }
        Set<String> r = new HashSet<>();
        String pathSeparator = System.getProperty("path.separator");
        // String.split drops trailing empty pieces, so "a.jar:" yields only {a.jar}.
        Arrays.stream(cp.split(pathSeparator)).forEach(r::add);
        return r;
    }

    @JsonIgnore
    public String getRootDir() {
        // Returns "" rather than null, so callers can use the result without a null check.
        if (inventory == null) {
            return "";
        }
        String ud = (String) inventory.getSystemProperties().get("user.dir");
        if (ud == null) {
            return "";
        }
        return ud;
    }

}
