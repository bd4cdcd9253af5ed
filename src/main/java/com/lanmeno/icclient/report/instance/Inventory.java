package com.lanmeno.icclient.report.instance;

import java.util.HashMap;
import java.util.Map;

/**
 * The inventory of a JVM instance; systemProperties holds, among others, java.class.path and
 * user.dir.
 */
public class Inventory {
    Map<String, Object> systemProperties = new HashMap<>();

    public Map<String, Object> getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(Map<String, Object> systemProperties) {
        this.systemProperties = systemProperties;
    }
}
