/*
 * Runs the external detectmarker executable on the job's file with the scale width and height, and
 * collects its stdout. It returns that output as one string on exit code 0, otherwise null.
 */
package kr.co.dalrolix.detectmarker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Detector {
 
	protected final Logger Log = LoggerFactory.getLogger(this.getClass());
		
	private final JobInfo jobInfo;

	Detector(JobInfo jobInfo)
	{
		this.jobInfo = jobInfo;
	}
	
	String analysis() {
		
		// build command
        List<String> args = new ArrayList<String>();
        // The command is <exe_path>/detectmarker -i <filePath> -x <width> -y <height>; for
        // example, exe_path "/opt/d" with scale 640x480 gives "/opt/d/detectmarker -i img.png -x
        // 640 -y 480".
        args.add(Settings.exe_path + "/detectmarker"); 

        args.add("-i");
        args.add(jobInfo.filePath);
        
        args.add("-x");
        args.add(String.valueOf(jobInfo.scaleWidth));
        
        args.add("-y");
        args.add(String.valueOf(jobInfo.scaleHeight));

        ProcessBuilder pb = new ProcessBuilder(args);
        pb.redirectOutput();
        // stderr goes to the console, so a detector that writes much there can't block on it.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        StringBuilder builder = new StringBuilder();
        // Starts at 1 so that an interrupted wait counts as failure.
        int exitCode = 1;

        try {
        	Process proc = pb.start();
        	
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	   	        
            String line = reader.readLine();  
            while(line != null) {
                // Lines are concatenated without separators, so newlines in the output are lost.
                builder.append(line);
                line = reader.readLine();
            }
            reader.close();
            try {
                // Waiting only after stdout is fully read keeps the child from blocking on a full
                // pipe.
                proc.waitFor();
                exitCode = proc.exitValue();
            } catch (InterruptedException e) {
            	Log.error("anaysis interrupted", e);
            }

        } catch (IOException e) {
            Log.error("executing sjDetectMarker failed.", e);
			return null;
        }
        
        if (0 != exitCode){
        	return null;
        }

        return builder.toString();
	}
	
}
