/*
 * Runs APIClient end to end against an ApiServerStub on a free localhost port, and checks its
 * helper rules (temporary errors, sleep times, reply parsing, server names) directly. startStub
 * starts one server for the whole class and adds a mailgo1 service whose replies follow the shared
 * static flakyFailures counter. Before each test, pointAtStub saves the system properties and then
 * aims every client at that server and at a new failure folder. restoreProperties puts the
 * properties and System.out back afterwards. The tests set up the client only through
 * CheetahClient.* system properties, so each test sets them before it builds or uses a client.
 */
package com.garvavex.apiclient;

import static org.junit.Assert.*;

import com.garvavex.apiserver.ApiServerStub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the client's calls against the API server stand-in in stubs/, started here on a free
 * port, with the settings of src/test/resources/cc.properties.
 */
public class APIClientTest {
	/**
	 * Shared by all tests, so its sessions and subscribers stay in memory between tests; that is
	 * why each test uses its own e-mail addresses.
	 */
	static ApiServerStub stub;
	/**
	 * Counts the err:internal replies that mailgo1 still gives; a test must set it before calling
	 * mailgo1.
	 */
	static int flakyFailures;

	/**
	 * Gives each test a fresh folder that is deleted afterwards, so failure files and CSV uploads
	 * never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A copy taken before each test, so that properties a test sets (wrong password, proxy,
	 * removed host) do not reach the next test.
	 */
	Properties saved;
	PrintStream console;
	File failureDir;

	/** Counts the waits between retries instead of sleeping for minutes. */
	static class NoSleepClient extends APIClient {
		/**
		 * Holds the triesLeft argument of each sleepTime call in order, so "[3, 2]" means two
		 * waits, the first with three tries left.
		 */
		List<Integer> sleeps = new ArrayList<Integer>();
		public long sleepTime(int triesLeft) {
			sleeps.add(triesLeft);
			// Zero instead of the 120000 to 480000 that APIClient.sleepTime returns (see
			// sleepTimeDoublesWithEachRetryUsed).
			return 0;
		}
	}

	@BeforeClass
	public static void startStub() throws IOException {
		// Running this before any @Before means each saved copy of the properties already holds
		// the loaded settings, so restoreProperties keeps them.
		new APIClient(); // loads cc.properties before a test saves the system properties
		// Port 0 lets the system pick a free port, and getPort reads back the real one; the test
		// properties restore the password to "apipass" after setting a wrong one.
		stub = new ApiServerStub(0, "apiuser", "apipass");
		// mailgo1 answers a temporary error as often as a test asks, then OK.
		stub.server.createContext("/api/mailgo1", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Post-decrement compares the old value: with 2, requests one and two see 2 and 1
				// and get err:internal, and request three sees 0 and gets OK (the counter goes to
				// -1).
				byte[] answer = (flakyFailures-- > 0 ? "err:internal" : "OK").getBytes();
				// Status 200 with the error in the body text, the same form ApiServerStub uses for
				// its own errors.
				ex.sendResponseHeaders(200, answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			}
		});
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Before
	public void pointAtStub() throws IOException {
		// The values are Strings, so a later setProperty on the live set leaves this copy
		// unchanged.
		saved = (Properties) System.getProperties().clone();
		console = System.out;
		failureDir = tmp.newFolder("failures");
		// Sends every client built in a test to the local server; callsGoThroughTheProxy removes
		// it so that the domain and proxy are used instead.
		System.setProperty("CheetahClient.PrivateHost", "localhost:" + stub.getPort());
		System.setProperty("CheetahClient.failureDir", failureDir.getPath());
	}

	@After
	public void restoreProperties() {
		// This replaces the whole set, so keys that a test added disappear too, not just the
		// changed ones.
		System.setProperties(saved);
		System.setOut(console);
	}

	/**
	 * Takes alternating key and value; with an odd count the last key has no value and the call
	 * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	static HashMap<String, String> params(String... keysAndValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	// ---------------------------------------------------------------- calls

	@Test
	public void settingsFileOnClassPathOverridesDefaultsKeyByKey() {
		APIClient c = new APIClient();
		assertEquals("http", c.getcp("URIScheme"));
		assertEquals("/api/", c.getcp("URIPath"));
		// The test expects this to bring back the built-in defaults, so https replaces the http
		// from cc.properties.
		c.setDefaultProperties();
		assertEquals("https", c.getcp("URIScheme"));
	}

	@Test
	public void settingsWithoutFileKeepDefaults() throws Exception {
		URL[] jars = { APIClient.class.getProtectionDomain().getCodeSource().getLocation(),
				HttpClient.class.getProtectionDomain().getCodeSource().getLocation(),
				IOUtils.class.getProtectionDomain().getCodeSource().getLocation() };
		// The saved properties are only defaults here, so what class initialization sets goes into
		// a new object and not into saved.
		System.setProperties(new Properties(saved));
		ByteArrayOutputStream out = captureOut();
		// A null parent leaves only the bootstrap classes and these three jars, so cc.properties
		// on the test class path cannot be seen, and initialize=true runs APIClient's static setup
		// again in this isolated loader.
		Class.forName(APIClient.class.getName(), true, new URLClassLoader(jars, null));
		assertTrue(out.toString().contains("Unable to load the properties from cc.properties"));
		assertEquals("https", System.getProperty("CheetahClient.URIScheme"));
	}

	@Test
	public void clientMadeWithPathReadsThatFile() throws IOException {
		File props = tmp.newFile("client.properties");
		FileUtils.writeStringToFile(props, "CheetahClient.URIDomain=example.org\n", "ISO-8859-1");
		APIClient c = new APIClient(props.getPath());
		assertEquals("example.org", c.getcp("URIDomain"));
		// The file sets URIDomain, while URIScheme still comes from cc.properties, so the settings
		// are merged key by key.
		assertEquals("http", c.getcp("URIScheme"));
	}

	@Test
	public void callsGoThroughTheProxy() throws Exception {
		// Without the direct host, the client builds names under example.test that cannot be
		// resolved; the http.proxy* properties route them to the local server, which reads the
		// Host header.
		System.getProperties().remove("CheetahClient.PrivateHost");
		System.setProperty("CheetahClient.URIDomain", "example.test");
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + stub.getPort());
		APIClient c = new APIClient();
		// Reached as app.example.test, the server gives the cookie Domain=.example.test
		// (host.substring(3)), so ebm.example.test receives the session as well.
		assertEquals("OK", c.login());
		// the session set by app.example.test reaches ebm.example.test
		assertEquals("OK", c.callMethod("ebmtrigger1", params("email", "proxy@example.com", "eid", "7"), null, 0));
	}

	@Test
	public void loginKeepsTheSessionAndThrowsAnError() throws Exception {
		APIClient c = new APIClient();
		assertEquals("OK", c.login());
		// Works because the client keeps the SID cookie it got from login.
		assertEquals("OK", c.callMethod("setuser1", params("email", "a@example.com"), null, 0));
		System.setProperty("CheetahClient.password", "wrong");
		try {
			new APIClient().login();
			fail();
		} catch (APIClientException e) {
			// The server's "err:auth: wrong name or password" becomes the exception message, so
			// only the prefix is checked.
			assertTrue(e.getMessage().startsWith("err:auth"));
		}
	}

	@Test
	public void callMethodPostsToTheServiceAndReturnsTheAnswer() throws Exception {
		APIClient c = new APIClient();
		// There is no login first, so the server's first reply is err:auth; the test expects the
		// client to log in and repeat the call.
		assertEquals("OK", c.callMethodHandler("setuser1", params("email", "b@example.com", "CITY", "Oslo")));
		// email comes first whatever order the client sends, because subscriber() put it first,
		// and putting an existing key again keeps its place in a LinkedHashMap.
		assertEquals("email=b@example.com\nCITY=Oslo\n", c.callMethod("getuser1", params("email", "b@example.com")));
	}

	@Test
	public void temporaryErrorsAreRetriedAfterSleepTime() throws Exception {
		NoSleepClient c = new NoSleepClient();
		flakyFailures = 2;
		assertEquals("OK", c.callMethod("mailgo1", params()));
		// Two err:internal replies give two waits, with triesLeft counting down from 3.
		assertEquals("[3, 2]", c.sleeps.toString());
	}

	@Test
	public void retriesStopAfterNumRetriesAndOtherErrorsAreThrownAtOnce() throws Exception {
		NoSleepClient c = new NoSleepClient();
		flakyFailures = 10;
		try {
			c.callMethod("mailgo1", params());
			fail();
		} catch (APIClientException e) {
			assertEquals("err:internal", e.getMessage());
		}
		// Three waits and then the last error is thrown, so the client gives up after three
		// retries.
		assertEquals("[3, 2, 1]", c.sleeps.toString());
		// not logged in: err:auth logs in and retries, then err:email:noexist is thrown at once
		NoSleepClient fresh = new NoSleepClient();
		try {
			fresh.callMethod("getuser1", params("email", "nobody@example.com"));
			fail();
		} catch (APIClientException e) {
			assertEquals("err:email:noexist", e.getMessage());
		}
		// err:auth and err:email:noexist are not temporary, so nothing waits.
		assertTrue(fresh.sleeps.isEmpty());
	}

	@Test
	public void uploadSendsParametersAndFileInOnePost() throws Exception {
		File csv = tmp.newFile("unsub.csv");
		FileUtils.writeStringToFile(csv, "1,c@example.com\n2,d@example.com\n", "ISO-8859-1");
		APIClient c = new APIClient();
		HashMap<String, String> p = params("email", "r@example.com", "aid", "1", "format", "CQ", "email_col", "2", "sid_col", "1");
		// The server counts the upload in ISO-8859-1 characters, one per byte: two 16-byte lines
		// give "OK 32"; email_col 2 becomes index 1, so c@ and d@ are marked.
		assertEquals("OK " + csv.length(), c.callMethod("unsub1", p, csv));
		assertTrue(c.callMethod("getuser1", params("email", "d@example.com")).contains("unsub=1"));
	}

	@Test
	public void failedCallWritesAFailureFileAndRethrows() throws Exception {
		APIClient c = new APIClient();
		try {
			// Without eid the server replies "err:param:email and eid are required", which is not
			// temporary, so it is thrown at once and a failure file is written.
			c.callMethodHandler("ebmtrigger1", params("email", "e@example.com"));
			fail();
		} catch (APIClientException e) {
			assertTrue(e.getMessage().startsWith("err:param:"));
		}
		File[] files = failureDir.listFiles();
		assertEquals(1, files.length);
		// The name is digits, then %, then the service, then .hash; parseServiceName reads the
		// service from this form.
		assertTrue(files[0].getName().matches("\\d+%ebmtrigger1\\.hash"));
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[0]));
		// The file holds the serialized parameter map, and equals compares its contents.
		assertEquals(params("email", "e@example.com"), in.readObject());
		in.close();
	}

	@Test
	public void failureFilesAreReplayedOnceTheCallCanSucceed() throws Exception {
		System.setProperty("CheetahClient.failureDir", new File(failureDir, "none").getPath());
		// The test expects a missing folder to be ignored, with no exception.
		new APIClient().retryFailureFiles(); // before any failure there is no folder and nothing to replay
		System.setProperty("CheetahClient.failureDir", failureDir.getPath());
		File csv = tmp.newFile("replay.csv");
		FileUtils.writeStringToFile(csv, "f@example.com\n", "ISO-8859-1");
		System.setProperty("CheetahClient.password", "wrong");
		APIClient c = new APIClient();
		HashMap<String, String> p = params("email", "r@example.com", "aid", "1", "format", "CQ", "email_col", "1", "sid_col", "2");
		try {
			c.callMethodHandler("unsub1", p, csv);
			fail();
		} catch (APIClientException e) {
			assertTrue(e.getMessage().startsWith("err:auth"));
		}
		assertEquals(1, failureDir.listFiles().length);
		// The same client c succeeds after this, so the test expects the password to be read when
		// the client logs in, not when it is built.
		System.setProperty("CheetahClient.password", "apipass");
		c.retryFailureFiles();
		// A file that replays successfully is deleted.
		assertEquals(0, failureDir.listFiles().length);
		assertTrue(c.callMethod("getuser1", params("email", "f@example.com")).contains("unsub=1"));
	}

	@Test
	public void exampleProgramRunsThroughOneClient() throws Exception {
		ByteArrayOutputStream out = captureOut();
		APIClientExamples.main(new String[0]);
		assertEquals("OK", APIClientExamples.setuser());
		assertTrue(APIClientExamples.getuser().contains("FNAME=Joe"));
		APIClientExamples.sendTest();
		APIClientExamples.handleExceptionsMyself();
		APIClientExamples.test_ok();
		APIClientExamples.test_login();
		APIClientExamples.test_getuser();
		String printed = out.toString();
		assertTrue(printed.contains("ebmtrigger :OK"));
		assertTrue(printed.contains("Test test_ok() passed."));
		assertTrue(printed.contains("Test test_login() passed."));
		assertTrue(printed.contains("Test test_getuser() passed."));
		// triggered holds one line per ebmtrigger1 call, in the form "triggered eid E to ADDRESS
		// with OTHER-FIELDS", so the recipient and a personalization field can each be checked by
		// substring.
		assertTrue(stub.triggered.toString().contains("eid 69603 to gift-recipient@example.com"));
		assertTrue(stub.triggered.toString().contains("GIFT_AMOUNT=$25.00"));
		// Every failed call leaves a failure file, so an empty folder shows that none of the
		// example calls failed.
		assertEquals(0, failureDir.listFiles().length);
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void failureFileWithOtherClassesIsRefusedAndStays() throws Exception {
		File f = new File(failureDir, "1%setuser1.hash");
		HashMap<String, Object> p = new HashMap<String, Object>();
		// An Integer where a String is expected, so replaying must refuse the file; it returns
		// null and leaves the file in place for later.
		p.put("email", Integer.valueOf(1));
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
		oos.writeObject(p);
		oos.close();
		assertNull(new APIClient().callMethodHandler(f));
		assertTrue(f.exists());
	}

	@Test
	public void temporaryErrorsAreKnownByPrefix() {
		APIClient c = new APIClient();
		assertTrue(c.isTempErrorString("err:internal"));
		assertTrue(c.isTempErrorString("err:server busy"));
		assertTrue(c.isTempErrorString("err:upload file does not match size"));
		// The match is on whole known prefixes and not just on err:param: this message is
		// temporary, while err:param:eid is not.
		assertTrue(c.isTempErrorString("err:param:requested data not available"));
		assertTrue(c.isTempErrorString("500"));
		assertFalse(c.isTempErrorString("err:param:eid"));
		assertFalse(c.isTempErrorString("err:auth"));
	}

	@Test
	public void sleepTimeDoublesWithEachRetryUsed() {
		APIClient c = new APIClient();
		// Starts at 120000 ms with three tries left and doubles for each try used: 120000 × 2^(3 −
		// triesLeft).
		assertEquals(120000, c.sleepTime(3));
		assertEquals(240000, c.sleepTime(2));
		assertEquals(480000, c.sleepTime(1));
	}

	@Test
	public void returnedFileSizeFollowsTheFirstOK() {
		APIClient c = new APIClient();
		assertEquals(1024, c.parseReturnedFileSize("OK 1024"));
		// The number after the first OK, whatever the separator; with no number after OK, or no OK
		// at all, the result is -1.
		assertEquals(7, c.parseReturnedFileSize("status|OK|7"));
		assertEquals(-1, c.parseReturnedFileSize("OK"));
		assertEquals(-1, c.parseReturnedFileSize("done 5"));
	}

	@Test
	public void serviceNameComesFromTheFailureFileName() {
		assertEquals("setuser1", new APIClient().parseServiceName("1234%setuser1.hash"));
	}

	@Test
	public void findServerNameRefusesDeprecatedAndUnknownNames() throws Exception {
		APIClient c = new APIClient();
		// app and ebm are the host prefixes that the proxy test reaches, app.example.test and
		// ebm.example.test.
		assertEquals("app", c.findServerName("login1"));
		assertEquals("ebm", c.findServerName("getuser1"));
		try {
			c.findServerName("dd1");
			fail();
		} catch (APIClientException e) {
			assertTrue(e.getMessage().startsWith("dd1 is a deprecated service"));
		}
		try {
			c.findServerName("service");
			fail();
		} catch (APIClientException e) {
			assertEquals("Unsupported service name: service", e.getMessage());
		}
	}

	static ByteArrayOutputStream captureOut() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Auto-flush makes printed text visible in out at once; restoreProperties puts back the
		// real console.
		System.setOut(new PrintStream(out, true));
		return out;
	}
}
