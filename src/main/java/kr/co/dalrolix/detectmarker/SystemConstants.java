/*
 * Holds the config file name read by Settings and the log file name substituted into the logback
 * template.
 */
package kr.co.dalrolix.detectmarker;

public class SystemConstants {

    public static final String TAG = "Sample.Works";
    public static final String CONFIG_FILE = "sjdetectmarker-config.json";
    public static final String LOG_FILE = "sjdetectmarker.log";
    
}
