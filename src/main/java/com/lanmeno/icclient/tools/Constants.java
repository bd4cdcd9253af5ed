package com.lanmeno.icclient.tools;

import java.io.File;

public class Constants {

    /**
     * The user's home directory, ending in a file separator.
     */
    public static final String HOME_FOLDER = System.getProperty("user.home") + File.separator;
}
