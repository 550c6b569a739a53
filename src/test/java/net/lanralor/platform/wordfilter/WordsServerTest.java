/*
 * Runs each test against a WordListServer on a free loopback port, serving a temporary words file
 * whose last-modified second is its version. Each served file gets a fresh version, then a
 * WordFilter built with the server URL is checked for where its words came from: the server's
 * data, the saved localWords and version files, or the local file when the server sends nothing
 * new or is down.
 */
package net.lanralor.platform.wordfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import wordserver.WordListServer;

public class WordsServerTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	// WordsManager is a singleton that keeps the last version, so each served file gets a new one.
	private static long nextVersion = 1700000000;
	
	private File served;
	private HttpServer server;
	private String url;
	
	@Before
	public void startServer() throws Exception {
		served = tmp.newFile();
		// Port 0 lets the system pick a free port, which is read back from the server's address to
		// build the URL.
		server = WordListServer.start(0, served);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	@After
	public void stopServer() {
		server.stop(0);
	}
	
	private long serve(String json) throws Exception {
		Files.write(served.toPath(), json.getBytes(StandardCharsets.UTF_8));
		long version = ++nextVersion;
		// The server divides lastModified by 1000, so version 1700000001 is stored as
		// 1700000001000 milliseconds.
		served.setLastModified(version * 1000);
		return version;
	}
	
	@Test
	public void loadsFromServerAndSavesLocally_thenUsesLocalFileWhenUpToDate() throws Exception {
		long version = serve("{\"1\":[\"alpha\"]}");
		File folder = tmp.newFolder();
		WordFilter filter = new WordFilter(1, 0, 0, folder.getPath(), url);
		
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "alpha"));
		assertEquals("{\"1\":[\"alpha\"]}", FileUtils.readFile(new File(folder, "localWords")));
		assertEquals(Long.toString(version), FileUtils.readFile(new File(folder, "version")));
		
		// The served version is unchanged, so the second filter must load the overwritten local
		// list: beta is found and alpha is not.
		WordFilterTest.writeWords(folder, "{\"1\":[\"beta\"]}");
		filter = new WordFilter(1, 0, 0, folder.getPath(), url);
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "beta"));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "alpha"));
	}
	
	@Test
	public void updateFromServerTakesNewWordsAndKeepsCustomWords() throws Exception {
		serve("{\"1\":[\"alpha\"]}");
		Map<WordType, List<String>> custom = new HashMap<WordType, List<String>>();
		custom.put(WordType.TEXT, List.of("gamma"));
		WordFilter filter = new WordFilter(1, 0, 0, tmp.newFolder().getPath(), url, custom);
		
		serve("{\"1\":[\"delta\"]}");
		filter.UpdateWordsFromServer();
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "delta"));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "alpha"));
		// The update replaces the listed words but keeps the custom word.
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "gamma"));
	}
	
	@Test
	public void dataThatFailsToParseKeepsTheOldVersion() throws Exception {
		long version = serve("not json");
		File folder = tmp.newFolder();
		WordFilter filter = new WordFilter(1, 0, 0, folder.getPath(), url);
		// Data that fails to parse leaves no saved version.
		assertFalse(new File(folder, "version").exists());
		
		// The server mends its data under the same version, and sends it because it was not taken.
		Files.write(served.toPath(), "{\"1\":[\"alpha\"]}".getBytes(StandardCharsets.UTF_8));
		// Writing the file moved its modification time, so it is set back to keep the same
		// version.
		served.setLastModified(version * 1000);
		filter.UpdateWordsFromServer();
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "alpha"));
	}
	
	@Test
	public void fallsBackToLocalFileWhenServerIsGone() throws Exception {
		// Stopped before the filter is built, so nothing answers at the URL.
		server.stop(0);
		File folder = tmp.newFolder();
		WordFilterTest.writeWords(folder, "{\"1\":[\"local\"]}");
		WordFilter filter = new WordFilter(1, 0, 0, folder.getPath(), url);
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "local"));
	}
}
