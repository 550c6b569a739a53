/*
 * Checks WordFilter and SensitiveWord against small JSON word lists written into temporary folders
 * as localWords. The lists map a type key to words, and the asserts show key 0 applying to names
 * and text, 1 to text only and 2 to names only. The cases cover masking, matching across gaps,
 * case and blocked characters, custom words given at construction or added later, the per-word
 * positions from SensitiveWord, and load failures.
 */
package net.lanralor.platform.wordfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordFilterTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Static so that WordsServerTest can overwrite a folder's local list the same way.
	 */
	static void writeWords(File folder, String json) throws Exception {
		Files.write(new File(folder, "localWords").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}
	
	private String folderWith(String json) throws Exception {
		File folder = tmp.newFolder();
		writeWords(folder, json);
		return folder.getPath();
	}
	
	@Test
	public void checksAndMasksNamesAndTextFromLocalFile() throws Exception {
		WordFilter filter = new WordFilter(1, 0, folderWith("{\"0\":[\"坏蛋\"],\"1\":[\"badword\"],\"2\":[\"gm admin\"]}"));
		
		assertTrue(filter.hasSensitiveWord(WordType.NAME, "我是坏蛋"));
		assertEquals("我是**", filter.replaceSensitiveWord(WordType.NAME, "我是坏蛋", '*'));
		assertEquals("x**y", filter.replaceSensitiveWord(WordType.TEXT, "x坏蛋y", '*'));
		assertEquals("my ******* here", filter.replaceSensitiveWord(WordType.TEXT, "my badword here", '*'));
		// Masking replaces each character of the match, spaces included, so "gm admin1" becomes
		// eight stars and the "1"; text that matches nothing gives null rather than the input.
		assertEquals("********1", filter.replaceSensitiveWord(WordType.NAME, "gm admin1", '*'));
		
		assertFalse(filter.hasSensitiveWord(WordType.NAME, "badword"));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "gm admin"));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "bad1word"));
		assertNull(filter.replaceSensitiveWord(WordType.TEXT, "hello", '*'));
	}
	
	@Test
	public void matchingRules() throws Exception {
		WordFilter filter = new WordFilter(1, 0, 1, folderWith("{\"1\":[\"abc\",\"d e f\"],\"2\":[\"x y\"]}"), null, null, Set.of((int) '|'));
		
		// With this filter one character may sit between the letters of a word and is masked with
		// it ("a,bc" gives four stars), two may not, the '|' passed as the last constructor
		// argument breaks a match, and case is ignored.
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "a1bc"));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "a12bc"));
		assertEquals("**** ok", filter.replaceSensitiveWord(WordType.TEXT, "a,bc ok", '*'));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "a|bc"));
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "xABcx"));
		
		// The text word "d e f" is caught as "def", while the name word "x y" matches only with
		// its space.
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "def"));
		assertTrue(filter.hasSensitiveWord(WordType.NAME, "x y"));
		assertFalse(filter.hasSensitiveWord(WordType.NAME, "xy"));
	}
	
	@Test
	public void customWordsFromConstructorAndAddCustomWords() throws Exception {
		Map<WordType, List<String>> custom = new HashMap<WordType, List<String>>();
		custom.put(WordType.ALL, List.of("both"));
		custom.put(WordType.NAME, List.of("nameonly"));
		custom.put(WordType.TEXT, List.of("textonly"));
		WordFilter filter = new WordFilter(1, 0, 0, folderWith("{\"1\":[\"listed\"]}"), null, custom);
		
		assertTrue(filter.hasSensitiveWord(WordType.NAME, "both"));
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "both"));
		assertTrue(filter.hasSensitiveWord(WordType.NAME, "nameonly"));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "nameonly"));
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "textonly"));
		assertFalse(filter.hasSensitiveWord(WordType.NAME, "textonly"));
		
		Map<WordType, List<String>> added = new HashMap<WordType, List<String>>();
		added.put(WordType.NAME, List.of("later"));
		// Added words join the ones already loaded: the listed word and the earlier custom words
		// are still found afterwards.
		assertTrue(filter.AddCustomWords(added));
		assertTrue(filter.hasSensitiveWord(WordType.NAME, "later"));
		assertFalse(filter.hasSensitiveWord(WordType.TEXT, "later"));
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "listed"));
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "both"));
	}
	
	@Test
	public void findSensitiveWordGivesEachWordWithItsPlace() {
		SensitiveWord sw = new SensitiveWord(0, true);
		sw.addSensitiveWord("ab");
		sw.addSensitiveWord("abcd");
		sw.addSensitiveWord("bc");
		
		// Worked case: in "xxab abcd a.b" the keys are start indexes; at 5 the longer "abcd" wins
		// and the "bc" inside it is not reported, and at 10 the '.' is skipped but kept in the
		// returned span "a.b".
		assertEquals(Map.of(2, "ab", 5, "abcd", 10, "a.b"), sw.findSensitiveWord("xxab abcd a.b"));
		assertTrue(sw.findSensitiveWord("none").isEmpty());
	}
	
	@Test
	public void errorPaths() throws Exception {
		WordFilter filter = new WordFilter(1, 0, folderWith("{\"1\":[\"badword\"]}"));
		// Querying with ALL finds nothing and masks nothing, although the word is listed.
		assertFalse(filter.hasSensitiveWord(WordType.ALL, "badword"));
		assertNull(filter.replaceSensitiveWord(WordType.ALL, "badword", '*'));
		
		// LoadWords reports false for a folder with no localWords file and for one whose file is
		// not JSON.
		WordsManager.Instance().Init(1, 0, tmp.newFolder().getPath(), null);
		assertFalse(WordsManager.Instance().LoadWords());
		
		WordsManager.Instance().Init(1, 0, folderWith("not json"), null);
		assertFalse(WordsManager.Instance().LoadWords());
		
		// With no list loaded, the filters still work on the custom words.
		Map<WordType, List<String>> custom = new HashMap<WordType, List<String>>();
		custom.put(WordType.TEXT, List.of("custom"));
		filter = new WordFilter(1, 0, 0, tmp.newFolder().getPath(), null, custom);
		assertTrue(filter.hasSensitiveWord(WordType.TEXT, "custom"));
		// The custom word was given for TEXT only, so a NAME mask finds nothing.
		assertNull(filter.replaceSensitiveWord(WordType.NAME, "custom", '*'));
	}
}
