/*
 * Holds the client's settings in a properties file under the home folder, loaded once when
 * INSTANCE is first used. The constructor creates the parent directory and a defaults file if none
 * exists, loads the file, and writes defaults again if nothing was loaded. Typed getters parse
 * stored strings and fall back to defaults for absent keys. Only set() saves at once; the other
 * setters change memory until storeProperties is called.
 */
package com.lanmeno.icclient.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Property/preference manager singleton class
 */
public enum PropertyManager {
    /**
     * The only constant. The JVM builds it once during enum class initialization, which runs the
     * constructor below.
     */
    INSTANCE;

    public static final String VERSION_PROPERTIES = "version.properties";
    public static final String IC_CLIENT = "icclient.properties";

    public static final String PROPERTY_VERSION = "version";
    public static final String PROPERTY_IC_API_KEY = "ic_api_key";
    public static final String PROPERTY_IC_ENDPOINT = "ic_endpoint";


    private Properties properties = new Properties();
    private Properties versionProperties;

    /**
     * Steps run in order: directories and a defaults file are created if the file is missing, the
     * file is loaded, and an empty result triggers a second defaults write.
     */
    PropertyManager() {
        String icclientPropertiesFilePath = getFileLocation();

        Path path = Paths.get(icclientPropertiesFilePath);

        if(!Files.exists(path)) {
            try {
                // if it doesn't exist, create the home directories.
                System.out.println("Creating directories to " + path.getParent());
                Files.createDirectories(path.getParent());
            } catch (IOException ex) {
                System.err.println("Unable to create directories to " + path);
            }
            // The shared properties object is passed, so the defaults are also put into memory
            // before the load below.
            createProperties(properties);
        }

        // A read failure is only printed. Whatever was already in properties is kept.
        try(FileInputStream icclientPropertiesFile = new FileInputStream(icclientPropertiesFilePath)) {
            properties.load(icclientPropertiesFile);
        } catch (IOException ex) {
            System.out.println("Error reading icclient properties file. " + ex);
        }

        if(properties.isEmpty()) {
            createProperties(properties);
        } else {
            validateProperties();
        }
    }

    public String getFileLocation() {
        // Concatenates Constants.HOME_FOLDER directly with the subfolder and file name, adding no
        // separator between the folder and the subfolder.
        return new StringBuilder(Constants.HOME_FOLDER).append(".azul").append('/').append(IC_CLIENT).toString();
    }

    public Properties getProperties() {
        // Returns the live object, so changes made through it affect this manager and any later
        // store.
        return properties;
    }


    // set and get values
    public Object get(String key) {
        // Absent keys read as an empty string, never null.
        return properties.getOrDefault(key, "");
    }

    public void set(String key, String value) {
        properties.setProperty(key, value);
        // Rewrites the whole file with every current property after each call.
        storeProperties();
    }

    public String getString(String key) {
        return properties.getOrDefault(key, "").toString();
    }

    public void setString(String key, String value) {
        // Changes memory only. Nothing is saved until storeProperties is called.
        properties.setProperty(key, value);
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    public double getDouble(String key, double defaultValue) {
        // Absent keys parse the formatted default, so getDouble("x", 1.5) gives 1.5. A stored
        // non-numeric value throws NumberFormatException.
        return Double.parseDouble(properties.getOrDefault(key, Double.toString(defaultValue)).toString());
    }

    public void setDouble(String key, double value) {
        properties.setProperty(key, Double.toString(value));
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        return Float.parseFloat(properties.getOrDefault(key, Float.toString(defaultValue)).toString());
    }

    public void setFloat(String key, float value) {
        properties.setProperty(key, Float.toString(value));
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        // A stored value such as "12.0" is not an integer and makes parseInt throw.
        return Integer.parseInt(properties.getOrDefault(key, Integer.toString(defaultValue)).toString());
    }

    public void setInt(String key, int value) {
        properties.setProperty(key, Integer.toString(value));
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return Long.parseLong(properties.getOrDefault(key, Long.toString(defaultValue)).toString());
    }

    public void setLong(String key, long value) {
        properties.setProperty(key, Long.toString(value));
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Only "true", in any case, parses as true. A stored "yes" reads as false even when the
        // default is true.
        return Boolean.parseBoolean(properties.getOrDefault(key, Boolean.toString(defaultValue)).toString());
    }

    public void setBoolean(String key, boolean value) {
        properties.setProperty(key, Boolean.toString(value));
    }

    public boolean hasKey(String key) {
        return properties.containsKey(key);
    }

    public void storeProperties(){
        if(null == properties) {
            return;
        }

        String propFilePath = getFileLocation();
        // Overwrites the file with all current entries. Failures are printed, not thrown.
        try (OutputStream output = new FileOutputStream(propFilePath)) {
            properties.store(output, null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void validateProperties(){
        if(null == properties) {
            return;
        }

        boolean storeProperties = false;
        
        if(storeProperties) {
            storeProperties();
        }
    }

    /**
     * Puts empty values for the API key and endpoint into the given map and writes the whole map
     * to the settings file.
     */
    private void createProperties(Properties properties){
        try (OutputStream output = new FileOutputStream(getFileLocation())) {
            // create defaults
            properties.put(PROPERTY_IC_API_KEY,     "");
            properties.put(PROPERTY_IC_ENDPOINT,    "");

            properties.store(output, null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
