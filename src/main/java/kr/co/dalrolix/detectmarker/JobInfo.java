/*
 * Parses the job JSON into fields, reading jobSeq and the nested scale width and height through
 * Util.getIntFromJson, and contentId and filePath as strings. Any parse or cast failure is thrown
 * to the caller.
 */
package kr.co.dalrolix.detectmarker;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JobInfo {
    int jobSeq;
    String contentId;
    String filePath;
    int scaleWidth;
    int scaleHeight;
 
    JobInfo(String json) throws Exception {

    	
    	JSONParser jsonParser = new JSONParser();
    	JSONObject jsonObject = (JSONObject) jsonParser.parse(json);
		
		jobSeq = Util.getIntFromJson(jsonObject, "jobSeq");

		contentId = (String) jsonObject.get("contentId");

		filePath = (String) jsonObject.get("filePath");
		
		// "scale" must be a nested object with "width" and "height".
		JSONObject scaleObj = (JSONObject) jsonObject.get("scale");
		scaleWidth = Util.getIntFromJson(scaleObj, "width");
		scaleHeight = Util.getIntFromJson(scaleObj, "height");
				
    }
}
