package kr.co.dalrolix.detectmarker;

import java.io.File;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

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

    /**
     * Escapes a value for a JSON string, leaving '/' plain; a null value becomes "null".
     */
    public static String escapeJson(String value) {
    	return JSONValue.escape(String.valueOf(value)).replace("\\/", "/");
    }

}
