/*
 * Loads the JSON config file from the exe_path directory and stores its "log_folder" value in the
 * static log_output_folder, which other classes read. exe_path must be set before readSetting is
 * called.
 */
package kr.co.dalrolix.detectmarker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {

    protected final Logger Log = LoggerFactory.getLogger(this.getClass());
    
    public static String log_output_folder;
    public static String exe_path;
  
    public void  readSetting() throws Exception {

    	byte[] encoded = Files.readAllBytes(Paths.get(exe_path + "/" + SystemConstants.CONFIG_FILE));
		String textRead = new String(encoded, StandardCharsets.UTF_8);
    	JSONParser jsonParser = new JSONParser();
    	JSONObject jsonObject = (JSONObject) jsonParser.parse(textRead);
		
		log_output_folder = (String) jsonObject.get("log_folder");
		// A missing key throws a plain Exception, which RunDetection reports as an illegal
		// configuration.
		if (log_output_folder == null)
		{
	        Log.error("\"log_output_folder\" entry missing.");
			throw new Exception();		    
		}
    }

}
