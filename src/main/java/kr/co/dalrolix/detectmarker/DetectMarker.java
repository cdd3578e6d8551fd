/*
 * Takes a job JSON and a config directory, parses the job, reads the config, reconfigures logback
 * from a template, runs the external detector and returns a JSON reply string. The constructor
 * must run before RunDetection, because it sets the static Settings.exe_path and builds the
 * fallback jsonError. RunDetection returns jsonError on any setup failure; otherwise it calls run,
 * which has AnalysisFile fill jsonOut with either a "0000" reply holding the detector output or
 * jsonError.
 */
package kr.co.dalrolix.detectmarker;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetectMarker {

    protected final Logger Log = LoggerFactory.getLogger(this.getClass());

    /**
     * Stays null when the job JSON failed to parse; AnalysisFile checks this before starting the
     * detector.
     */
    JobInfo jobinfo;
    
	/**
	 * jsonOut is set by AnalysisFile, and jsonError is the prebuilt "0001" reply returned on any
	 * failure.
	 */
	String jsonArg;
	String jsonOut;
	String jsonError;
	
    static String readFile(String path, Charset encoding) throws IOException  {
      byte[] encoded = Files.readAllBytes(Paths.get(path));
      return new String(encoded, encoding);
    }
    
    /**
     * On a job JSON that fails to parse, this returns early with jobinfo null and a jsonError that
     * holds only the code.
     */
    public DetectMarker(String jsonarg, String config_path) {
        
        jsonArg = jsonarg;
        // Static and shared: Settings.readSetting and Detector both resolve their files against
        // this path, so it must be set before either runs.
        Settings.exe_path = config_path;
        
        Log.info("job defintion received ......");
        Log.debug(jsonarg);

        try {
			jobinfo = new JobInfo(jsonarg);
		} catch (Exception e) {
	        Log.error("error in job definition json", e);
	        jsonError = "{\"code\":\"0001\"}";
	        return;			
		}

		// Echoes the job identity in the error reply; jobSeq is a bare number, and the strings are
		// escaped. For example, jobSeq 7, contentId "a" and filePath "/x.png" give {"jobSeq":7,
		// "contentId":"a", "filePath":"/x.png", "code":"0001"}.
		jsonError = new StringBuilder()
			.append("{\"jobSeq\":")
			.append(jobinfo.jobSeq)
			.append(", \"contentId\":\"")
			.append(Util.escapeJson(jobinfo.contentId))
			.append("\", \"filePath\":\"")
			.append(Util.escapeJson(jobinfo.filePath))
			.append("\", \"code\":\"")
			.append("0001")
			.append("\"}")
			.toString();
			
    }
	
	public String RunDetection(){
		
        // Settings are reread on each call, and every failure, including a missing log_folder,
        // returns jsonError.
        Settings settings = new Settings();
        try {
            settings.readSetting();
        } catch (IOException e) {
            System.out.println("error - check configuration file");
            return jsonError;
        } catch (ParseException e) {
            System.out.println("configuration file parsing error");
            return jsonError;
        } catch (Exception e){
        	System.out.println("illegal configuration file");
        	return jsonError;
        }

        // The folder must exist before logback is pointed at it below.
        if (!Util.prepareFolder(Settings.log_output_folder)){
            System.out.println("can not create working folder : " + Settings.log_output_folder);
            return jsonError;
        }

        try {
	        // Looks first for /resources/logback_template.xml, then falls back to
	        // logback_template.xml at the class loader root; the "\\A" delimiter makes Scanner
	        // return the whole stream as one token.
	        URL url =  this.getClass().getResource("/resources/logback_template.xml");

	        String content = "";
	        if (url == null) {
	        	ClassLoader classLoader = this.getClass().getClassLoader();
	        	content = new Scanner(classLoader.getResourceAsStream("logback_template.xml"), "UTF-8").useDelimiter("\\A").next();
	        }
	        else {        
		    	InputStream input = this.getClass().getResourceAsStream("/resources/logback_template.xml");
		        StringBuilder text = new StringBuilder();
		
		        try {
		            // No charset is given, so the platform default decodes the template.
		            BufferedReader br = new BufferedReader(new InputStreamReader(input));
		            String line;
		            while ((line = br.readLine()) != null) {
		                text.append(line);
		                text.append('\n');
		            }
		            br.close();
		        }
		        catch (IOException e) {
		        	Log.error("error - log preparation");
		        	return jsonError;
		        }
	        	content = text.toString();
	        }

	        // Placeholders are replaced as plain text before logback parses the XML.
	        String replaced = content.replace("${LOG_FOLDER}", Settings.log_output_folder);
	        String logConfString = replaced.replace("${LOG_FILE}", SystemConstants.LOG_FILE);


		    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			try {
		    	JoranConfigurator configurator = new JoranConfigurator();
		    	configurator.setContext(context);
		    	// Reset drops the previous appenders so only the template's configuration stays
		    	// active.
		    	context.reset();

		    	// the context was probably already configured by default configuration
		    	// rules
		    	configurator.doConfigure(new ByteArrayInputStream(logConfString.getBytes()));
			}
			catch (JoranException je) {
			  // StatusPrinter will handle this
			}
		
			// Joran errors are swallowed above; statuses are printed only if errors or warnings
			// were recorded.
			StatusPrinter.printInCaseOfErrorsOrWarnings(context);

        } catch (Exception e) {
        	// A failure here is only logged, and detection still runs with whatever logging is
        	// active.
        	Log.error("error - log preparation");
        }
        
        // The argument is not read inside run; the job comes from jobinfo parsed in the
        // constructor.
        run(jsonArg);
        
        return jsonOut;
        
	}
	
	void run(String json){
		long startTime = System.currentTimeMillis();

		Log.info("start anaysis file......");
		
		AnalysisFile();
		
		long endTime = System.currentTimeMillis();

		// Elapsed milliseconds divided by 1000.0 give decimal seconds, e.g. 2500 ms gives 2.5.
		Log.info("job has finished - (" + (endTime - startTime) / 1000.0 + " secs)");

	}
	   
	void AnalysisFile(){
		
		// A null result means the job did not parse, or the detector could not run, was interrupted
		// or exited non-zero.
		String result = jobinfo == null ? null : new Detector(jobinfo).analysis();
		
		if (result != null){
			// The detector output is spliced in raw between two members, so the reply is valid
			// JSON only if that output is comma-separated members without braces.
			jsonOut = new StringBuilder()
				.append("{\"jobSeq\":")
				.append(jobinfo.jobSeq)
				.append(", \"contentId\":\"")
				.append(Util.escapeJson(jobinfo.contentId))
				.append("\", \"filePath\":\"")
				.append(Util.escapeJson(jobinfo.filePath))
				.append("\", ")
				.append(result)
				.append(", \"code\":\"")
				.append("0000")
				.append("\"}")
				.toString();
		}
		else
		{
			// When jobinfo is null, this reply holds only the code.
			jsonOut = jsonError;
		}
		
		Log.debug(jsonOut);
		
	}
	
	
    public static void main( String[] args )
    {
    	
    	if (args.length > 0){
    		// The config directory is the current working directory, made absolute and normalized.
    		DetectMarker detector = new DetectMarker(args[0], Paths.get(".").toAbsolutePath().normalize().toString());  
    		System.out.println(detector.RunDetection());
    	}
    	else
    	{
    		System.out.println("no argument.");
    	}

    }
   
}
