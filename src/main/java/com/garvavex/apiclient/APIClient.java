package com.garvavex.apiclient;

import com.freshdirect.framework.util.ConfigHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;

// ----------------------------------------------------------------------


/**
 * <P>The APIClient is a simple java class to interface with the Garvavex
 *    API's.  It is intended to abstract away some of the complexity of making REST like
 *    API calls with simple methods.  Properties of important configuration variables
 *    can be set via this class as well.  This will hopefully simplify some of
 *    the process of using these API calls.</P>
 *
 *
 * <P>Required Java Libraries:</P>
 *    <ul>
 *    <li> commons-httpclient-3
 *    <li> commons-io
 *    <li> commons-codec
 *    <li> commons-logging
 *
 *    </ul>
 *
 */
// ----------------------------------------------------------------------
public class APIClient {
	/**
	 * findServerName checks this list before ebmServices, so names in both lists (login1, mailgo1,
	 * ok1, setlist1, setmail1) always go to the app host.
	 */
	public static String[] appServices = { "getissues1",
			"load1",
			"login1",
			"mailgo1",
			"mailresults1",
			"ok1",
			"setlist1",
			"setmail1",
			"unsub1"
	};
	
	public static String[] ebmServices = { "ebmtrigger1",
			"getlist1",
			"getuser1",
			"login1",
			"mailgo1",
			"ok1",
			"setlist1",
			"setuser1",
			"setmail1",
			"subauth1"
	};
	
	public static String[] fileUploadServices = { "load1",
		"unsub1"
	};
	static {
		// The hard-coded values are set first and become the defaults beneath cc.properties, so
		// any key in that file overrides them and missing keys fall back to them. If loading
		// fails, the hard-coded values stay in the system properties.
		try {
			System.setProperty("CheetahClient.URIScheme", "https");
			System.setProperty("CheetahClient.URIDomain", "garvavex.com");
			System.setProperty("CheetahClient.URIPath", "/api/");
			System.setProperty("CheetahClient.EBMPath", "/ebm/");
			System.setProperty("CheetahClient.numRetries", "3");
			System.setProperty("CheetahClient.failureDir", "/opt/fddata/storefront/docroot/rules");

			Properties defaults = new Properties(System.getProperties());
			
			Properties p = ConfigHelper.getPropertiesFromClassLoader("cc.properties", defaults);
			System.setProperties(p);
		} catch (Exception e) {
			System.out.println("Unable to load the properties from cc.properties ");
			e.printStackTrace();
		}
	}
	
	
	public HttpClient client;
	public String propFilePath;
	
	// ----------------------------------------------------------------------
	/**
	 * Constructs an APIClient object.  Uses the default method of loading
	 *   the system properties.
	 *
	 */
	// ----------------------------------------------------------------------
	public APIClient() {
		client = new HttpClient();
		propFilePath = "cc.properties";
		init();
	}
	
	// ----------------------------------------------------------------------
	/**
	 *  Constructs an APIClient Object.
	 *
	 *  @param propFilePath    The full path and file name of a properites file
	 *      that contains all of the system properties for this program to run.
	 *      A blank properites file will allow this program use the system defaults.
	 *
	 */
	// ----------------------------------------------------------------------
	public APIClient(String propFilePath){
		this.propFilePath = propFilePath;
		client = new HttpClient();
		// The file's keys are loaded over the system properties, before init() reads the proxy.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(propFilePath);
			System.getProperties().load(fis);
		} catch (IOException e) {
			System.out.println("Unable to load the properties from " + propFilePath);
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
		}
		init();
	}

	// ----------------------------------------------------------------------
	/**
	 * <P>Initialized the APIClient object.</P>
	 *
	 *  <P>It will call the routine to setup the proxy if proxy
	 *      information is provided as a system property.
	 *
	 *  @return void
	 * 
	 */
	// ----------------------------------------------------------------------
	public void init() {
		setupProxy();
	}
	
	/**
	 * Overwrites every client property, including values loaded from cc.properties. The failure
	 * directory differs from the one set at class load.
	 */
	public void setDefaultProperties() {
		System.setProperty("CheetahClient.URIScheme", "https");
		System.setProperty("CheetahClient.URIDomain", "garvavex.com");
		System.setProperty("CheetahClient.URIPath", "/api/");
		System.setProperty("CheetahClient.EBMPath", "/ebm/");
		System.setProperty("CheetahClient.numRetries", "3");
		System.setProperty("CheetahClient.failureDir",  "/path/to/cheetahClientFailures/");
	}
	
	
	
	// ----------------------------------------------------------------------
	/**
	 *  Sets up the proxy confiugration if the system properties are set.
	 *  
	 *  <P>Two system properties, "http.proxyHost" and "http.proxyPort", will
	 *      configure this connection to go through the designated proxy.
	 *
	 *  @return void
	 *  
	 */
	// ----------------------------------------------------------------------
	public void setupProxy() {
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		// A proxy is used only when both host and port are set; a non-numeric port throws
		// NumberFormatException out of the constructor.
		if (proxyHost!= null && proxyPort != null) {
			client.getHostConfiguration().setProxy(proxyHost, Integer.parseInt(proxyPort));
		}
		client.setStrictMode(false);
	}
	
	// ----------------------------------------------------------------------
	/**
	 *  Logs into the Garvavex server.
	 * 
	 *  @param
	 *  @return
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	public String login() throws Exception {
		String responseString = null;
		
		PostMethod pm = makePostMethod(constructURI("login1"));
		pm.addParameter("name", getcp("username"));
		pm.addParameter("cleartext", getcp("password"));
		
		client.executeMethod(pm);
		// No file is passed, so there is no upload-size check. An error body is thrown as
		// APIClientException; otherwise the body is returned.
		try {
			responseString = readLoginResponse(pm, null);
		} finally {
			pm.releaseConnection();
		}
		
		return responseString;	
	}	

	// ----------------------------------------------------------------------
	/**
	 *  Calls the specified API service, logging in again on auth errors and
	 *  retrying on temporary errors while retry attempts are left.
	 * 
	 *  @return The response of the API call
	 *  @throws Various exceptions when the API call fails as well as when there is a problem connecting
	 *  
	 */
	// ----------------------------------------------------------------------
	public String callMethod(String name, HashMap params, File file, int retryAttemptsLeft) throws Exception {
		PostMethod pm;
		
		
		String responseString = null;
		// Only APIClientException is retried here; IOException from executeMethod and other
		// exceptions propagate at once. Unknown service names also arrive here as
		// APIClientException and are rethrown, since they match no retry prefix.
		try {
			pm = makePostMethod(constructURI(name));
			// addParameters does nothing when a file is given and addFilePost does nothing without
			// one, so parameters travel either as form fields or as multipart parts, never both.
			addParameters(pm, params, file);
			addFilePost(pm, params, file);
			

			System.out.println("queryString:"+pm.getQueryString());

			client.executeMethod(pm);
			try {
				responseString = readResponse(pm, file);
			} finally {
				pm.releaseConnection();
			}
		} catch (APIClientException e) {
			
			e.printStackTrace();
			System.out.println("retry attempts left :" + retryAttemptsLeft);
			if (retryAttemptsLeft <= 0) {
				throw e;
			}
			// On an auth error the client logs in again and retries at once, with no sleep. login1
			// itself is excluded so a failing login is not answered by another login. Each
			// recursive call uses up one attempt, so a call makes at most retryAttemptsLeft+1
			// attempts.
			if (e.getMessage().startsWith("err:auth") && ! name.equals("login1")) {
				login();
				responseString = callMethod(name, params, file, retryAttemptsLeft-1);
			} else if ( isTempErrorString(e.getMessage())) {
				System.out.println("Retrying due to: "+ e.getMessage());
				
				Thread.sleep(sleepTime(retryAttemptsLeft));
				responseString = callMethod(name,params,file, retryAttemptsLeft-1);
			} else {
				throw e;
			}
		}
		
		return responseString;	
	}
	
	// ----------------------------------------------------------------------
	/**
	 *  Checks to see if this error message suggests that a retry should be attempted
	 *  
	 *  @param
	 *  @return
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	public boolean isTempErrorString(String string) {
		// Matches by prefix only; "500" is the message readResponse uses for HTTP 500 to 505. A
		// null message throws NullPointerException.
		if (string.startsWith("err:internal") 
				|| string.startsWith("err:server")
				|| string.startsWith("err:upload")
				|| string.startsWith("err:param:requested data not available")
				|| string.startsWith("500")) {
		return true;
		}
		return false;
	}
	
	public String callMethod(String name, HashMap params, File file) throws Exception {
		return callMethod(name, params, file, Integer.parseInt(getcp("numRetries")));
	}
	
	// ----------------------------------------------------------------------
	/**
	 *  This routine submits the specifed API call to the Cheetah server
	 *  	without an upload file, using the configured number of retries.
	 *  
	 *  @param
	 *  @return
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	public String callMethod(String name, HashMap params) throws Exception {
		return callMethod(name, params, null, Integer.parseInt(getcp("numRetries")));
	}
	
	
	// ----------------------------------------------------------------------
	/**
	 *  This routine submits the specifed API call to the Cheetah server.
	 *  　This functions a wrapper around the callMethod and handles the
	 *  　errors thrown bu the callMethod().
	 *  
	 *  @param name Service Name encoded by "service1" (or "ebmtrigger1", etc)
	 *  @param params HashMap of the parameters; key-value pair
	 *  @param file File for upload.
	 *  @return
	 *  @throws Throws APIClientExcepton
	 *  
	 */
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	public String callMethodHandler(String name, HashMap params, File file, Boolean createFailureFile) throws APIClientException, IOException {
		String responseString;
		try {
			// Whatever the failure, including exhausted retries, a failure file is written when
			// createFailureFile is true. APIClientException and IOException are rethrown as they
			// are; anything else is wrapped with only its message.
			responseString = callMethod(name, params, file, Integer.parseInt(getcp("numRetries")));
		} catch (APIClientException e) {
			if (createFailureFile) createFailureFile(name, params, file);
			throw e;
		} catch (IOException e) {
			if (createFailureFile) createFailureFile(name, params, file);
			throw e;
		} catch (Exception e) {
			if (createFailureFile) createFailureFile(name, params, file);
			throw new APIClientException(e.getMessage());
		}
		return responseString;
	}
	
	
	public String callMethodHandler(String name, HashMap params, File file) throws APIClientException, IOException {
		return callMethodHandler(name, params, file, true);
	}
	
	public String callMethodHandler(String name, HashMap params, Boolean createFailureFile) throws APIClientException, IOException {
		return callMethodHandler(name, params, null, createFailureFile);
	}

	// ----------------------------------------------------------------------
	/**
	 *  This routine submits the specifed API call to the Cheetah server.
	 *  　This functions a wrapper around the callMethod and handles the
	 *  　errors thrown bu the callMethod().
	 *  
	 *  
	 *  @param
	 *  @return
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	public String callMethodHandler(String name, HashMap params) throws APIClientException, IOException {
		return callMethodHandler(name, params, null, true);
	}
	
	// ----------------------------------------------------------------------
	/**
	 *  This routine submits the specifed API call to the Cheetah server.
	 *  　This functions a wrapper around the callMethod and handles the
	 *  　errors thrown bu the callMethod().
	 *  
	 *  @param failureFile File for processing and submitting the API call
	 *  @return
	 *  @throws 
	 *  
	 */
	// ----------------------------------------------------------------------
	public String callMethodHandler(File failureFile) {
		// Order matters: the upload path is taken out of params and the failure file deleted
		// before resubmitting, and the resubmit writes a new failure file if it fails again. If
		// reading fails, the file stays in place and null is returned.
		FileInputStream fis = null;
		try {
			String serviceName = parseServiceName(failureFile.getName());
			fis = new FileInputStream(failureFile);
			ObjectInputStream ois = openFailureFileStream(fis);
			HashMap params = (HashMap) ois.readObject();
			File uploadFile = extractUploadFilePath(params);
			fis.close();
			ois.close();
			failureFile.delete();

			return callMethodHandler(serviceName, params, uploadFile);
		} catch (Exception e) {
			System.out.println("Unable to process file "+failureFile);
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return null;
	}

	private static ObjectInputStream openFailureFileStream(FileInputStream fis) throws IOException {
		return new ObjectInputStream(fis) {
			// Only HashMap, LinkedHashMap and String may be read from a failure file; any other
			// class raises InvalidClassException. Maps written by createFailureFile must therefore
			// hold only String keys and values to be read back.
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String className = desc.getName();
				if (!className.equals(HashMap.class.getName())
						&& !className.equals(LinkedHashMap.class.getName())
						&& !className.equals(String.class.getName())) {
					throw new InvalidClassException(className, "Unexpected class in failure file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method extracts the file path from the hashMap and uses that
	 *      to create the file object. If "uploadFile" is not set, then it
	 *      is assumed that no file is being used in the API call.
	 *  
	 *  @param params
	 *  @return
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	public File extractUploadFilePath(HashMap params) {
		// The key is removed so the path is not sent as a request parameter. An absent key means
		// the call had no upload.
		String uploadFilePath = (String) params.remove("uploadFile");
		if (uploadFilePath != null) {
			return new File(uploadFilePath);
		}
		return null;
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method parses out the service name form the name of the failure file
	 *  
	 *  @param filename
	 *  @return the service name.
	 */
	// ----------------------------------------------------------------------
	public String parseServiceName(String filename) {
		// Expects the form "<millis>%<service>.hash" written by createFailureFile, so
		// "123%setuser1.hash" yields "setuser1". A name without '.' throws
		// StringIndexOutOfBoundsException.
		return filename.substring(filename.indexOf('%') + 1, filename.indexOf('.'));
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method created the fail file after the specified number of
	 *  retries is met.
	 *  
	 *  @throws
	 *  
	 */
	// ----------------------------------------------------------------------
	public void createFailureFile(String name, HashMap params, File uploadFile) {
		File serialFile = null;
		FileOutputStream fos = null;
		try {
			if (uploadFile != null) {
				// Mutates the caller's map; extractUploadFilePath removes this key again on
				// replay.
				params.put("uploadFile", uploadFile.getAbsolutePath());
			}

			new File(getcp("failureDir")).mkdirs();
			// The name encodes the service for parseServiceName. Two failures of one service in
			// the same millisecond write to the same file.
			serialFile = new File(getcp("failureDir")+"/"+new Date().getTime()+"%"+name +".hash");
			fos = new FileOutputStream(serialFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			System.out.println("Creating failure file: "+"\n"+serialFile);
			oos.writeObject(params);
			fos.close();
			oos.close();

		} catch (Exception e) {
			System.out.println("Unable to create failure file: "+ serialFile);
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method creates the multi-part HTTP posting
	 *  
	 *  @param pm PostMethod object
	 *  @param params Hashmap of the parameters
	 *  @param file File
	 *  @return
	 *  @throws Exception
	 *  
	 */
	// ----------------------------------------------------------------------
	public void addFilePost(PostMethod pm, HashMap params, File file) throws Exception {
		if (file == null) return;
		
		pm.setRequestEntity(new MultipartRequestEntity(createParts(params, file), pm.getParams()));
	}

	// ----------------------------------------------------------------------
	/**
	 *  This creates the Parts array that is need to upload the file for
	 *  multipart posts.
	 *  
	 *  @param params Hashmap of the parameters.
	 *  @param file File
	 *  @return
	 *  @throws Exception
	 */
	// ----------------------------------------------------------------------
	public Part[] createParts(HashMap params, File file) throws Exception {
		Set keys = params.keySet();
		Iterator iter = keys.iterator();
		// There is one part per parameter plus the file as the last part, named "file". Every key
		// and value must be a String or the cast throws ClassCastException.
		Part[] parts = new Part[keys.size()+1];
		int i = 0;
		while (iter.hasNext()) {
			Object key = iter.next();
			parts[i] = new StringPart((String) key, (String) params.get(key));
			i++;
		}
		parts[i] = new FilePart("file", file);
		return parts;
	}


	// ----------------------------------------------------------------------
	/**
	 *  This routines add all of the parameters necessary to make the
	 *  specified API call.
	 *  
	 *  @param pm PostMethod object
	 *  @param params The hashMap of the parameter names and values
	 *  @param file File object for the upload file.
	 *  @return void
	 *  
	 */
	// ----------------------------------------------------------------------
	public void addParameters(PostMethod pm, HashMap params, 
			File file) {
		// With a file, parameters go into the multipart body built by createParts instead.
		if (file != null) return;
		Set keys = params.keySet();
		Iterator iter = keys.iterator();

		while (iter.hasNext()) {
			Object key = iter.next();
			pm.addParameter((String) key, (String) params.get(key));
		}
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method read the string response from the API call.
	 *  
	 *  @param method
	 *  @return the string response
	 *  
	 */
	// ----------------------------------------------------------------------
	public String readResponseStream(HttpMethodBase method) throws IOException {
		return IOUtils.toString(method.getResponseBodyAsStream(), 
				method.getResponseCharSet());
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method read the response from the login API call.
	 *  
	 *  @param method Post object
	 *  @param file File object for upload
	 *  @return
	 *  @throws IOException, APIClientException
	 *  
	 */
	// ----------------------------------------------------------------------
	public String readLoginResponse(HttpMethodBase method, File file) throws IOException, APIClientException {
		String responseString;
		// Statuses 500 to 505 are reduced to the message "500", which isTempErrorString treats as
		// retryable. Other non-200 statuses carry the status line and are not retried.
		if (method.getStatusCode() >= 500 && method.getStatusCode() <= 505 ) {
			throw new APIClientException("500");
		}
		if (method.getStatusCode() != 200) {
			throw new APIClientException(method.getStatusLine().toString());
		}
		responseString = readResponseStream(method);
		if (responseString.startsWith("err:") || responseString.startsWith("500")) {
			throw new APIClientException(responseString);
		} else if (file != null){
			long expected = file.length();
			long received = parseReturnedFileSize(responseString);
			if (expected != received) {
				throw new APIClientException("err:upload file does not match size.  Expected: "+expected+ " Received: "+received);
			}
		}
		return responseString;
	}


	public String readResponse(HttpMethodBase method, File file) throws IOException, APIClientException {
		String responseString;
		if (method.getStatusCode() >= 500 && method.getStatusCode() <= 505 ) {
			throw new APIClientException("500");
		}
		if (method.getStatusCode() != 200) {
			throw new APIClientException(method.getStatusLine().toString());
		}
		responseString = readResponseStream(method);
		// A body starting with "err:" or "500" becomes the exception message, so its prefix
		// decides between retry and re-login in callMethod.
		if (responseString.startsWith("err:") || responseString.startsWith("500")) {
			throw new APIClientException(responseString);
		} else if (file != null){
			long expected = file.length();
			long received = parseReturnedFileSize(responseString);
			if (expected != received) {
				throw new APIClientException("err:upload file does not match size.  Expected: "+expected+ " Received: "+received);
			}
		}
		return responseString;
	}

	// ----------------------------------------------------------------------
	/**
	 *  This method attempts to read the number of successful records uploaded
	 *  from the string response.  This assumes that the response begins with
	 *  "OK: "
	 *  
	 *  @param response
	 *  @return
	 *  @throws 
	 *  
	 */
	// ----------------------------------------------------------------------
	public long parseReturnedFileSize(String response) {
		// Splits on every single colon, pipe or whitespace character and returns the token right
		// after the first "OK"; for "OK 1024" that is 1024. Returns -1 when there is no "OK" token
		// or nothing follows it; a non-numeric token throws NumberFormatException, which
		// callMethod does not retry.
		String[] splits = response.split("[:|\\s]");
		int i = arrayContainsInt("OK", splits);
		if (i != -1 && i+1 < splits.length) {
			return Long.parseLong(splits[i+1]);
		} else {
			return -1;
		}
	}


	public String readResponse(HttpMethodBase method) throws IOException, APIClientException {
		return readResponse(method, null);
	}

	public PostMethod makePostMethod(String uri) throws Exception {
		PostMethod pm = new PostMethod(uri);
		// Transport retries inside HttpClient on I/O errors, up to numRetries times, are separate
		// from callMethod's retries. There is no retry once the request has been fully sent.
		pm.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(Integer.parseInt(getcp("numRetries")), false));
		return pm;
	}

	public String findServerName(String name) throws Exception {
		if (arrayContainsBoolean(name, appServices)) {
			return "app";
		} else if (arrayContainsBoolean(name, ebmServices)) {
			return "ebm";
		} else if (name.equals("dd1")) {
			throw new APIClientException("dd1 is a deprecated service.  Please contact your account manager about using Event Export.");
		} else {
			throw new APIClientException("Unsupported service name: "+name);
		}
	}


	public String constructURI(String name) throws Exception {
		String serverName = findServerName(name);
		String localPath;
		if  (serverName.equals("ebm")) 
			localPath = getcp("EBMPath");
		else
			localPath = getcp("URIPath");
		String uri = "";
		// PrivateHost, when set, replaces the whole "<server>.<URIDomain>" host. With the
		// defaults, ebmtrigger1 goes to host ebm under URIDomain with path /ebm/ebmtrigger1.
		if (getcp("PrivateHost") != null) {
			uri = getcp("URIScheme") + "://"+getcp("PrivateHost") + localPath + name ;
		} else {
			uri = getcp("URIScheme") + "://"+serverName+"."+getcp("URIDomain") + localPath + name ;
		}
		return uri;
	}

	public boolean arrayContainsBoolean(String name, String[] array) {
		if (arrayContainsInt(name, array) >=0) return true;
		return false;
	}

	public int arrayContainsInt(String name, String[] array) {
		for (int i = 0; i< array.length; i++) {
			if (array[i].equals(name)) return i;
		}
		return -1;
	}

	public long sleepTime(int triesLeft) {
		// Minutes double with each retry already used: with numRetries 3, triesLeft 3, 2 and 1
		// give 2, 4 and 8 minutes (120000, 240000 and 480000 ms).
		double sleepMin = Math.pow(2, Integer.parseInt(getcp("numRetries"))-triesLeft +1);
		return  (long) sleepMin * 60 * 1000 ;
	}

	public String getcp(String name) {
		// All settings live in system properties under the "CheetahClient." prefix. An unset key
		// gives null, and Integer.parseInt then throws wherever numRetries is read.
		return System.getProperty("CheetahClient." + name); 
	}

	public File[] getFailureFiles() {
		// listFiles returns null when the directory is missing or unreadable. Subdirectories are
		// skipped, and every other file is treated as a failure file whatever its name.
		File dir = new File(getcp("failureDir"));
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		});
		return files;
	}

	public void retryFailureFiles() {
		File files[] = getFailureFiles();
		// Before any failure there is no failureDir, so there is nothing to replay.
		if (files == null) return;
		// Files are replayed one by one on this thread, and each may sleep for minutes between
		// retries.
		for (File file : files){
			callMethodHandler(file);
		}
	}
}
