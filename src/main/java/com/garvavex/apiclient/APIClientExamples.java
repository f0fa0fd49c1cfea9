/*
 * Shows how to call the service client: each example fills a HashMap of string parameters and
 * passes a service name to the shared static APIClient. The callMethodHandler examples write a
 * failure file when a call fails, while the callMethod ones only retry and leave errors to the
 * caller. main must set apiClient before any other method runs, since every method reads that
 * field.
 */
package com.garvavex.apiclient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class APIClientExamples {
	/**
	 * Null until main assigns it, and every example dereferences it.
	 */
	public static APIClient apiClient;

	public static String setuser() throws APIClientException, IOException {
		HashMap<String,String> args = new HashMap<String,String>();
		args.put("email", "test-user@example.com");
		args.put("CITY","New York");
		args.put("FNAME", "Joe");
		args.put("LNAME", "Cheetah");
		// With two arguments there is no upload file, and a failure file is written on error.
		return apiClient.callMethodHandler("setuser1", args);
	}

	public static String getuser() throws APIClientException, IOException {
		HashMap<String, String> args = new HashMap<String,String>();
		args.put("email", "test-user@example.com");
		return apiClient.callMethodHandler("getuser1", args);
	}

	public static String unsub() throws APIClientException, IOException {
		HashMap<String, String> args = new HashMap<String,String>();
		args.put("email", "test-report@example.com");
		args.put("aid", "12345");
		args.put("format", "CQ");
		args.put("email_col", "2");
		args.put("sid_col", "1");
		File postFile = new File("/path/to/some/file");
		// Passing a file sends a multipart post, and the number after OK in the reply must equal
		// the file's length in bytes, or the call fails as an upload error.
		return apiClient.callMethodHandler("unsub1", args, postFile);
	}
	
	public static void handleExceptionsMyself() {
		HashMap<String, String> args = new HashMap<String,String>();
		args.put("email", "sample-user-2@example.com");
		try {
			// callMethod writes no failure file, and whatever it throws ends in the catch below.
			apiClient.callMethod("service", args);
		} catch (Exception e) {}
	}

	public static String ebmtrigger() {
		HashMap<String, String> args = new HashMap<String,String>();
		args.put("email", "gift-recipient@example.com");
		args.put("aid", "YOUR_AID");
		args.put("eid", "69603");
		args.put("FIRST_NAME", "Pat");
		args.put("GIFT_AMOUNT", "$25.00");
		String str="";
		try {
			str = apiClient.callMethodHandler("ebmtrigger1", args);
		} catch (APIClientException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On either exception str stays empty, so an empty string is printed and returned.
		System.out.println("ebmtrigger :"+str);
		return str;
	}

	public static void retryFailureFiles() {
		apiClient.retryFailureFiles();
	}


	// ---------------------------------------------------
	// Test Routines
	public static void test_ok() {
		String response = null;

		try {
			HashMap<String, String> args = new HashMap<String, String>();
			response= apiClient.callMethod("ok1", args);
			// Passes when the body is OK with only whitespace around it.
			if (response.matches("\\s*OK\\s*")) {
				System.out.println("Test test_ok() passed.");
			} else {
				System.out.println("Test test_ok() FAILED with this response: "+response);
			}
		} catch (Exception e) {
			System.out.println("Test test_ok() FAILED with this response: "+e);
		}
	}

	private static String cookie = "";
	public static void test_login() {
		try {
			cookie = apiClient.login();
		System.out.println("Test test_login() passed."+cookie+":");
		} catch (Exception e) {
			System.out.println("Test test_login() FAILED with this response: "+e);
		}
	}

	public static void test_getuser() {
		String response = null;

		try {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("email", "nonexistant-user@garvavex.com");
			response= apiClient.callMethod("getuser1", args);
		} catch (APIClientException e) {
			// err:email:noexist is neither an auth nor a temporary error, so callMethod rethrows
			// it at once without retrying.
			if (e.getMessage().matches("\\s*err:email:noexist\\s*")) {
				System.out.println("Test test_getuser() passed.");
				return;
			}
			response = e.getMessage();
		} catch (Exception e) {
			response= e.toString();
		}
		System.out.println("Test test_getuser() FAILED with this response: "+response);
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method runs the ebmtrigger example.
	 * 
	 *  @param
	 *  @return
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	public static void testAll() {
		
		ebmtrigger();
	}

	public static void sendTest() throws APIClientException, IOException {
		// A raw HashMap works because each key and value is cast to String when the request is
		// built.
		HashMap args= new HashMap();
		args.put("email", "sample-user@example.com");
		args.put("eid", "11995");
		System.out.println(apiClient.callMethodHandler("ebmtrigger1", args));
	}

	// ----------------------------------------------------------------------
	/**
	 *  Main method for running the test cases.
	 * 
	 *  @param
	 *  @return
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	public static void main(String[] args) {
		// The no-argument constructor relies on the CheetahClient properties set when APIClient
		// was loaded.
		apiClient = new APIClient();
		testAll();
	}

}
