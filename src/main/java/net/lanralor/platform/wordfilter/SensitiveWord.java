package net.lanralor.platform.wordfilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Trie-based matcher for one word list. Letters are matched case-insensitively for ASCII only, and
 * up to skipWordCount counted characters may sit between matched characters.
 */
public class SensitiveWord {
	
	// 根节点
	private final SensitiveWordNode sensitiveWordNode = new SensitiveWordNode();
	
	// 表示中间跳过的词数量，如敏感词为 XXX，用户输入 X+111111X+XX 也会被替换掉。如果该值为 0 表示不跳过任意词。
	private final int skipWordCount;
	
	/**
	 * Code points listed here are never skipped, and meeting one in the middle of a match ends
	 * that match. A null set is tolerated by every check.
	 */
	private Set<Integer> ignoreSkipWords = new HashSet<Integer>();
	
	/**
	 * 表示添加敏感词时是否忽略其中的空格、不可视字符。
	 */
	private final boolean ignoreSpace;
	
	public SensitiveWord(int skipWordCount, boolean ignoreSpace) {
		this.skipWordCount = skipWordCount;
		this.ignoreSpace = ignoreSpace;
	}
	
	public SensitiveWord(int skipWordCount, boolean ignoreSpace, Set<Integer> ignoreSkipWords) {
		this.skipWordCount = skipWordCount;
		this.ignoreSpace = ignoreSpace;
		this.ignoreSkipWords = ignoreSkipWords;
	}
	
	/**
	 * 用于添加敏感词 word，它将被添加都敏感词库中。
	 * @param word 用于被添加的敏感词
	 * @return 返回 true 表示添加成功；如果返回 false 表示该敏感词已存在词库中。
	 */
	boolean addSensitiveWord(String word) {
		boolean result = true;
		// trim() does not remove U+FEFF, so the per-character whitespace check below is still
		// needed.
		word = ignoreSpace ? trim(word) : word;	// 去掉首尾空白
		// An empty word returns true and leaves the trie unchanged.
		if (word.isEmpty()) return result;
		SensitiveWordNode node = sensitiveWordNode;
		char c;
		for (int i=0; i<word.length(); i++) {
			c = word.charAt(i);
			if (ignoreSpace && isWhitespace(c)) continue;	// 忽略空白字符
			c = toLowerCase(c);	// 大写变小写
			node = node.loadOrCreateChild(c);
		}
		
		// A word made only of skipped characters leaves node at the root. The root is never marked
		// as an end, and the call still returns true.
		if (sensitiveWordNode != node) {
			// A duplicate word, including one differing only in ASCII case or ignored whitespace,
			// returns false.
			if (node.isEnd()) {
				result = false;
			} else {
				node.setEnd();
			}
		}
		return result;
	}
	
	private boolean isWhitespace(char c) {
		// U+FEFF is not Character.isWhitespace, so it is checked explicitly.
		return Character.isWhitespace(c) || c == '\uFEFF';
	}

	private String trim(String word) {
		return word.trim();
	}
	
	/**
	 * 判断字符 c 是否可以被跳过。
	 * 字母、数字、汉字以及 ignoreSkipWords 中的字符不可跳过，返回 false；其他字符返回 true。
	 * 
	 * @param c
	 * @return 返回 true 表示该字符可以被跳过；否则不允许跳过，返回 false。
	 */
	private boolean skipChar(char c) {
		if (isEnglishWord(c)) return false;
		if (isChineseWord(c)) return false;
		if (isNumber(c)) return false;
		if (ignoreSkipWords != null && ignoreSkipWords.size() > 0 && ignoreSkipWords.contains((int)c)) return false;
		return true;
	}
	
	/**
	 * 判断字符 c 是否是数字。
	 * @param c
	 * @return 返回 true 表示 c 是数字；否则返回 false。
	 */
	private boolean isNumber(char c) {
		return '0'<=c && c<='9';
	}
	
	/**
	 * 判断字符 c 是否是字母。
	 * @param c
	 * @return 返回 true 表示 c 是字母；否则返回 false。
	 */
	private boolean isEnglishWord(char c) {
		return ('a'<=c && c<='z') || ('A'<=c && c<='Z');
	}
	
	/**
	 * 判断字符 c 是否是汉字。
	 * @param c
	 * @return 返回 true 表示 c 是汉字；否则返回 false。
	 */
	private boolean isChineseWord(char c) {
		// Only the range U+4E00 to U+9FA5 counts. Characters outside it are treated as skippable
		// unless listed in ignoreSkipWords.
		return ('\u4E00' <= c && c <= '\u9FA5');
	}
	
	/**
	 * 查找字符串 string 从下标 startIdx（包含） 开始是否包含敏感词。如果 string 从 startIdx 开始存在敏感词将返回该敏感词的最后一个字符的下标——endIndex（包含）；如果不存在敏感词返回负数！
	 * @param string 用于检查的字符串。
	 * @param startIdx 字符串的下标。表示从该下标开始查找是否包含敏感词。
	 * @param matchMore 表示是否匹配更多。如果为 false，找到一个敏感词即返回 endIndex；如果为 true，将继续匹配，返回其中最长敏感词的 endIndex。
	 * @return 敏感词最后一个字符的下标；不存在时返回 -1。
	 */
	private int findSensitiveWordEndIndex(String string, int startIdx, boolean matchMore) {
		int endIdx = -1;	// 表示结束下标
		SensitiveWordNode node = sensitiveWordNode;
		SensitiveWordNode child;
		char charAt;
		int preNodeIdx = -1;	// 上一次节点的下标
		for (int j = startIdx; j < string.length(); j++) {
			charAt = string.charAt(j);
			charAt = toLowerCase(charAt);	// 大写用小写替换
			child = node.loadChild(charAt);
			if (child == null) {
				// Until the first character has matched, any mismatch means nothing starts at
				// startIdx.
				if (preNodeIdx < 0) return endIdx;	// 当前节点为起始节点，表示字符串 string 中从 startIdx 开始不包含敏感词
				boolean skipChar = skipChar(charAt);
				if (skipChar) { // 可跳过的字符，不计入间隔
					// Shifting the anchor keeps a skippable character out of the gap count. This
					// happens even when skipWordCount is 0, so "a,b" still matches the word "ab".
					preNodeIdx++;
				} else {
					if (ignoreSkipWords != null && ignoreSkipWords.size() > 0 && ignoreSkipWords.contains((int)charAt)) return endIdx;
					if (skipWordCount<=0) return endIdx;
					// With skipWordCount 1 and the last match at index 2, j=3 is allowed (3-2=1)
					// but j=4 ends the search (2>1). The trie node never advances on gap
					// characters.
					if (j - preNodeIdx > skipWordCount) return endIdx;
				}
			} else {
				node = child;
				preNodeIdx = j;
				// With matchMore set, the search continues and the result is the end of the
				// longest word found.
				if (node.isEnd()) {	// 当存在匹配到的敏感词，检查后面的敏感词是否更长
					endIdx = j;
					if (!matchMore) return endIdx;	// 不匹配更多的敏感词，也就是找到一个敏感词。
				}
			}
		}
		if (endIdx >= 0) return endIdx;
		return -1;
	}
	
	/**
	 * 用于将 charAt 由大写替换为小写。如果 charAt 是大写字母，将返回其对应的小写字母；
	 * 否则，什么也不做，直接返回输入值。
	 */
	private char toLowerCase(char charAt) {
		// Only A-Z is folded. Words are stored through the same mapping, so trie keys and lookups
		// agree.
		if ('A'<=charAt && charAt<='Z') {
			charAt += 'a'-'A';
		}
		return charAt;
	}
	
	/**
	 * 主要用于判断字符串 string 中是否包含敏感词！该方法比较耗时，请慎用。
	 * @param string 用于判断的字符串！
	 * @return 如果 string 中存在任何一个敏感词都将返回 true；否则返回 false。
	 */
	public boolean hasSensitiveWord(String string) {
		// Every start index is tried, so the cost grows with text length times match length.
		for (int j = 0; j < string.length(); j++) {
			int endIdx = findSensitiveWordEndIndex(string, j, false);	// 为了尽可能的高效，不检查更多的敏感词
			if (endIdx >= 0) return true;
		}
		return false;
	}
	
	/**
	 * 主要用于判断字符串 string 中是否包含敏感词！并将所有的敏感词和出现的起始位置返回！如果存在重叠的敏感词只会返回其中一个。该方法比较耗时，请慎用。
	 * @param string 用于判断的字符串！
	 * @return Map<Integer, String>的key一个敏感词出现的起始位置。如果不包含敏感词将返回空集合。
	 */
	public Map<Integer, String> findSensitiveWord(String string) {
		Map<Integer, String> result = null;
		int length = string.length();
		for (int j = 0; j < length; j++) {
			int endIdx = findSensitiveWordEndIndex(string, j, true);	// 找到敏感词，检查后面的敏感词是否更长
			if (endIdx >= 0) {
				if (result == null) {
					// Capacity equals the text length with load factor 1, so the map never
					// resizes.
					result = new HashMap<Integer, String>(length, 1f);
				}
				result.put(j, string.substring(j, endIdx+1));
				// Matching resumes after the end of the match, so words starting inside it are not
				// reported. Stored values include any skipped characters.
				j = endIdx;	// 查找下一个敏感词
			}
		}
		// The empty result is the immutable Collections.emptyMap().
		return result == null ? Collections.emptyMap() : result;
	}
	
	/**
	 * 主要用于判断字符串 string 中是否包含敏感词！如果存在将将所有的的敏感词替换成 newChar，并将最终结果返回！如果重叠的敏感词都将被替换掉。该方法比较耗时，请慎用。
	 * @param string 用于判断的字符串！
	 * @param newChar 用于替换敏感词的字符。
	 * @return 如果 不存在敏感词，将返回 null；否则返回替换过敏感词的字符串 result。
	 */
	public String replaceSensitiveWord(String string, char newChar) {
		// The method returns null when nothing matched, not the original string.
		char[] chars = null;	// 存放结果，非 null 表示存在敏感字符
		int charsIdx = 0;	// 填充 chars 数组的角标
		int length = string.length();
		for (int i=0; i<length; i++) {
			int endIdx = findSensitiveWordEndIndex(string, i, true);// 找到敏感词继续查找
			if (endIdx >= 0) {
				if (chars == null) {
					chars = new char[length];
				}
				// 存在敏感字符串，需要将之前不是敏感字符串的部分填充进去
				if (charsIdx < i) {
					// Output has the same length as input, so source and target share offsets.
					copyChar(string, charsIdx, i, chars, charsIdx);
				}
				// 填充敏感词的默认字符替换掉敏感词的起始角标到结束角标。
				for (charsIdx = i; charsIdx <= endIdx; charsIdx++) {
					chars[charsIdx] = newChar;
				}
				i = endIdx;	// 查找下一个敏感词
			}
		}
		if (chars != null) {
			// charsIdx now sits one past the last replaced index.
			if (charsIdx < length) { // 敏感词在字符串中间，需要将敏感词的结尾到字符串末尾填充进去
				copyChar(string, charsIdx, length, chars, charsIdx);
			}
			return new String(chars);
		}
		return null;
	}
	
	private void copyChar(String string, int startIndex, int endIdx, char[] targetChars, int targetStartIdx) {
		for (int i=startIndex; i<endIdx; i++) {
			targetChars[targetStartIdx++] = string.charAt(i);
		}
	}

}
