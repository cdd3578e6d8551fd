/*
 * Tests DetectMarker end to end by writing a config file and a detector executable into a
 * temporary folder, running a job JSON through RunDetection and comparing the returned string
 * exactly. The helpers build job and error JSON in the field order and spacing the program emits,
 * so both are part of what is checked. The cases cover a successful run with logging, a missing
 * input, an unparsable job or config, heavy detector stderr, JobInfo type checks and main logging
 * under the working directory.
 */
package kr.co.dalrolix.detectmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DetectMarkerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The scale of 640x480 comes back in a successful result as width and height.
     */
    String job(String filePath) {
    	return "{\"jobSeq\":7, \"contentId\":\"c7\", \"filePath\":\"" + filePath
    		+ "\", \"scale\":{\"width\":640, \"height\":480}}";
    }

    /**
     * The error shape keeps jobSeq, contentId and filePath, drops scale and adds code 0001.
     */
    String errorJson(String filePath) {
    	return "{\"jobSeq\":7, \"contentId\":\"c7\", \"filePath\":\"" + filePath + "\", \"code\":\"0001\"}";
    }

    /** The path as it stands inside a JSON string. */
    String escaped(File file) {
    	// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
    	// not doubled again; in"put\.bin becomes in\"put\\.bin.
    	return file.getPath().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** A folder holding the config and the detector stand-in, as the program expects. */
    File prepare(String config) throws Exception {
    	File folder = tmp.newFolder();
    	Files.write(new File(folder, SystemConstants.CONFIG_FILE).toPath(), config.getBytes(StandardCharsets.UTF_8));
    	// The relative path means the tests must run from the project root, and COPY_ATTRIBUTES
    	// keeps the execute permission.
    	Files.copy(Paths.get("stubs/detectmarker"), new File(folder, "detectmarker").toPath(),
    		StandardCopyOption.COPY_ATTRIBUTES);
    	return folder;
    }

    @Test
    public void detectionResultIsReturnedAndLogged() throws Exception {
    	File logs = new File(tmp.getRoot(), "logs");
    	File folder = prepare("{\"log_folder\": \"" + logs.getPath() + "\"}");
    	// The quote and backslash in the name check that filePath is escaped again when it is
    	// echoed.
    	File input = tmp.newFile("in\"put\\.bin");
    	// These 1234 zero bytes come back as fileSize.
    	Files.write(input.toPath(), new byte[1234]);

    	String result = new DetectMarker(job(escaped(input)), folder.getPath()).RunDetection();

    	assertEquals("{\"jobSeq\":7, \"contentId\":\"c7\", \"filePath\":\"" + escaped(input)
    		+ "\", \"fileSize\":1234, \"width\":640, \"height\":480, \"code\":\"0000\"}", result);
    	String log = DetectMarker.readFile(new File(logs, SystemConstants.LOG_FILE).getPath(), StandardCharsets.UTF_8);
    	assertTrue(log.contains("start anaysis file......"));
    	assertTrue(log.contains(result));
    }

    @Test
    public void missingFileGivesErrorJson() throws Exception {
    	File folder = prepare("{\"log_folder\": \"" + new File(tmp.getRoot(), "logs").getPath() + "\"}");
    	String missing = escaped(new File(folder, "mis\"sing\\.png"));

    	assertEquals(errorJson(missing), new DetectMarker(job(missing), folder.getPath()).RunDetection());
    	// When the job cannot be parsed there are no fields to echo, so only the code is returned.
    	assertEquals("{\"code\":\"0001\"}", new DetectMarker("not json", folder.getPath()).RunDetection());
    }

    @Test(timeout = 20000)
    public void detectorErrorOutputDoesNotBlock() throws Exception {
    	File folder = prepare("{\"log_folder\": \"" + new File(tmp.getRoot(), "logs").getPath() + "\"}");
    	// The script writes 70000 bytes to stderr, more than a typical 64 KiB pipe buffer, before
    	// its stdout line; if stderr were not drained it would block and hit the timeout.
    	Files.write(new File(folder, "detectmarker").toPath(),
    		"#!/bin/sh\nhead -c 70000 /dev/zero | tr '\\0' ' ' >&2\necho '\"found\":0'\n".getBytes(StandardCharsets.UTF_8));

    	// The detector's stdout fragment is spliced in before the code.
    	assertEquals("{\"jobSeq\":7, \"contentId\":\"c7\", \"filePath\":\"a.png\", \"found\":0, \"code\":\"0000\"}",
    		new DetectMarker(job("a.png"), folder.getPath()).RunDetection());
    }

    @Test
    public void configErrorsGiveErrorJson() throws Exception {
    	// Because blocker is a plain file, a log folder beneath it cannot be created.
    	File blocker = tmp.newFile("blocker");
    	// The three configs are unparsable, missing log_folder, and naming an uncreatable folder.
    	String[] configs = { "not json", "{\"other\": \"logs\"}",
    		"{\"log_folder\": \"" + new File(blocker, "logs").getPath() + "\"}" };
    	for (String config : configs) {
    		File folder = prepare(config);
    		assertEquals(config, errorJson("a.png"), new DetectMarker(job("a.png"), folder.getPath()).RunDetection());
    	}
    	// A folder with no config file at all also gives the error JSON.
    	File empty = tmp.newFolder();
    	assertEquals(errorJson("a.png"), new DetectMarker(job("a.png"), empty.getPath()).RunDetection());
    }

    @Test
    public void jobWithWrongTypesThrows() {
    	// The first job has jobSeq as a string and the second has no scale.
    	String[] jobs = { "{\"jobSeq\":\"7\", \"scale\":{\"width\":1, \"height\":1}}", "{\"jobSeq\":7}" };
    	for (String json : jobs) {
    		try {
    			new JobInfo(json);
    			fail(json);
    		} catch (Exception e) {
    			// expected
    		}
    	}
    }

    @Test
    public void commandLineUsesStartFolder() throws Exception {
    	// The log in the working directory persists between runs and is read whole, so a unique
    	// contentId keeps matches from earlier runs out.
    	String contentId = "cli" + System.nanoTime();
    	DetectMarker.main(new String[] { "{\"jobSeq\":3, \"contentId\":\"" + contentId
    		+ "\", \"filePath\":\"missing.png\", \"scale\":{\"width\":1, \"height\":1}}" });

    	String log = DetectMarker.readFile("logs/" + SystemConstants.LOG_FILE, StandardCharsets.UTF_8);
    	assertTrue(log.contains("{\"jobSeq\":3, \"contentId\":\"" + contentId
    		+ "\", \"filePath\":\"missing.png\", \"code\":\"0001\"}"));
    }
}
