package kr.co.dalrolix.detectmarker;

import java.io.File;

import org.json.simple.JSONObject;

public class Util {

    /**
     * Makes the folder and its parents when missing; false when it still isn't a folder.
     */
    public static boolean prepareFolder(String folder) {
    	File dir = new File(folder);
    	return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * json-simple parses whole numbers as Long; a missing or non-number value throws.
     */
    public static int getIntFromJson(JSONObject json, String key) {
    	return ((Number) json.get(key)).intValue();
    }

}
