package net.lanralor.platform.wordfilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds separate tries for names and text. Only the text trie drops whitespace when words are
 * added.
 */
public class WordFilter {
	
	public static final Logger logger = LoggerFactory.getLogger(WordFilter.class);
	
	// volatile, so request threads see a trie that the refresh thread has filled and published.
	private volatile SensitiveWord filterForName;
	private volatile SensitiveWord filterForText;
	
	/**
	 * This value is used for both tries and for every later rebuild.
	 */
	private int skipWordCount = 0;
	private Set<Integer> ignoreSkipWords = new HashSet<Integer>();
	
	
	private Map<WordType, List<String>> customWords = new HashMap<WordType, List<String>>();
	
	/**
	 * 说明：构造函数
	 * @param gameId：游戏编号
	 * @param env：环境
	 * @param localPath：本地文件路径
	 */
	public WordFilter(int gameId, int env, String localPath) {
		this(gameId, env, 0, localPath);
	}
	
	public WordFilter(int gameId, int env, int skipWordCount, String localPath) {
		this(gameId, env, skipWordCount, localPath, null);
	}
	
	/**
	 * 说明：构造函数
	 * @param gameId：游戏编号
	 * @param env：环境
	 * @param localPath：本地文件路径
	 * @param serverUrl：不空时，表示需要开线程后台循环从服务器拉取数据，如果为空，只从本地文件读取数据
	 */
	public WordFilter(int gameId, int env, int skipWordCount, String localPath, String serverUrl) {
		this(gameId, env, skipWordCount, localPath, serverUrl, null);
	}
	
	/**
	 * 说明：构造函数
	 * @param gameId：游戏编号
	 * @param env：环境
	 * @param localPath：本地文件路径
	 * @param serverUrl：不空时，表示需要开线程后台循环从服务器拉取数据，如果为空，只从本地文件读取数据
	 * @param customWords：自定义扩展词，按 WordType 区分：ALL 同时加入名字和内容词库，TEXT 内容，NAME 名字
	 */
	public WordFilter(int gameId, int env, int skipWordCount, String localPath, String serverUrl, Map<WordType,List<String>> customWords) {
		init(gameId, env, skipWordCount, localPath, serverUrl, customWords);
	}
	
	public WordFilter(int gameId, int env, int skipWordCount, String localPath, String serverUrl, Map<WordType, List<String>> customWords, Set<Integer> ignoreSkipWords) {
		// Assigned before init, because init builds the tries with this set.
		this.ignoreSkipWords = ignoreSkipWords;
		init(gameId, env, skipWordCount, localPath, serverUrl, customWords);
	}
	
	private void init(int gameId, int env, int skipWordCount, String localPath, String serverUrl, Map<WordType,List<String>> customWords) {
		this.skipWordCount = skipWordCount;
		WordsManager.Instance().Init(gameId, env, localPath, serverUrl);
		boolean rs = WordsManager.Instance().LoadWords();
		// On failure, the filters are built from the last lists loaded, or none, and the custom words;
		// the refresh thread still starts, so a later load can fill them.
		if(!rs)
		{
			logger.error("WordFilter init, load words fail");
		}
		List<String> nameWords = WordsManager.Instance().GainWords(WordType.NAME);
		List<String> textWords = WordsManager.Instance().GainWords(WordType.TEXT);
		
		if(customWords != null){
			// ALL words go into both lists. The lists from GainWords are appended to directly.
			List<String> wordList = customWords.get(WordType.ALL);
			if(wordList != null){
				nameWords.addAll(wordList);
				textWords.addAll(wordList);
			}
			
			wordList = customWords.get(WordType.NAME);
			if(wordList != null){
				nameWords.addAll(wordList);
			}
			
			wordList = customWords.get(WordType.TEXT);
			if(wordList != null){
				textWords.addAll(wordList);
			}
			
			// A copy of the caller's map is kept for later rebuilds, and AddCustomWords writes into it.
			this.customWords = new HashMap<WordType, List<String>>(customWords);
		}
		
		initSensitiveWord(WordType.NAME, nameWords);
		initSensitiveWord(WordType.TEXT, textWords);
		
		// 如果有serverUrl，则表示要从server上拿取数据
		if(serverUrl != null)
		{
			WordsManageThread thread = new WordsManageThread(this);
			thread.start();
			
		}
	}
	
	/**
	 * 功能：初始化敏感词库
	 * 参数：wordType 属性
	 * 返回值：无
	 */
	public void initSensitiveWord(WordType wordType, List<String> words)
	{
		// Each call builds a new trie and, once it is filled, replaces the previous one with it.
		// Types other than NAME and TEXT build nothing.
		SensitiveWord initTarget = null;
		if(wordType == WordType.NAME)
		{
			initTarget = new SensitiveWord(skipWordCount, false, ignoreSkipWords);	// NAME 信息中不忽略空格和不可视字符
		}
		else if(wordType == WordType.TEXT)
		{
			initTarget = new SensitiveWord(skipWordCount, true, ignoreSkipWords);	// TEXT 信息中忽略空格和不可视字符
		}
		if(initTarget != null)
		{
			for(String word : words)
			{
				initTarget.addSensitiveWord(word);
			}
		}
		if(wordType == WordType.NAME)
		{
			filterForName = initTarget;
		}
		else if(wordType == WordType.TEXT)
		{
			filterForText = initTarget;
		}
	}
	
	/**
	 * 说明：从服务器更新内存敏感词库
	 */
	public synchronized void UpdateWordsFromServer()
	{
		boolean rs = WordsManager.Instance().LoadWords();
		// On failure, the current filters stay in use.
		if(!rs)
		{
			logger.error("UpdateWordsFromServer, load words fail");
			return;
		}
		
		List<String> nameWords = WordsManager.Instance().GainWords(WordType.NAME);
		List<String> textWords = WordsManager.Instance().GainWords(WordType.TEXT);

		if(customWords != null){
			List<String> wordList = customWords.get(WordType.ALL);
			if(wordList != null){
				nameWords.addAll(wordList);
				textWords.addAll(wordList);
			}
			
			wordList = customWords.get(WordType.NAME);
			if(wordList != null){
				nameWords.addAll(wordList);
			}
			
			wordList = customWords.get(WordType.TEXT);
			if(wordList != null){
				textWords.addAll(wordList);
			}
		}
		
		initSensitiveWord(WordType.NAME, nameWords);
		initSensitiveWord(WordType.TEXT, textWords);
	}
	
	/**
	 * 说明：添加自定义的敏感词库(内存数据)，并重建名字和内容词库
	 * @param wordsData：按 WordType 区分的自定义敏感词
	 * @result 总是返回 true
	 */
	@Deprecated
	public synchronized boolean AddCustomWords(Map<WordType, List<String>> wordsData) {
		// putAll replaces any list already stored for the same type rather than merging with it.
		customWords.putAll(wordsData);
		
		// Nothing is reloaded from the server; WordsManager's current words are used.
		List<String> nameWords = WordsManager.Instance().GainWords(WordType.NAME);
		List<String> textWords = WordsManager.Instance().GainWords(WordType.TEXT);
		
		List<String> wordList = customWords.get(WordType.ALL);
		if(wordList != null){
			nameWords.addAll(wordList);
			textWords.addAll(wordList);
		}
		
		wordList = customWords.get(WordType.NAME);
		if(wordList != null){
			nameWords.addAll(wordList);
		}
		
		wordList = customWords.get(WordType.TEXT);
		if(wordList != null){
			textWords.addAll(wordList);
		}
		
		initSensitiveWord(WordType.NAME, nameWords);
		initSensitiveWord(WordType.TEXT, textWords);
		
		return true;
	}
	
	/**
	 * 判断文本中是否包含敏感词。
	 * @param wordType 词库类别，NAME 名字、TEXT 内容
	 * @param text 要检查的文本
	 * @return 包含敏感词返回 true；否则或 wordType 无效时返回 false
	 */
	public boolean hasSensitiveWord(
			 WordType wordType,
			 String text) {
		SensitiveWord sw = null;
		if(wordType == WordType.NAME)
		{
			sw = filterForName;
		}
		else if(wordType == WordType.TEXT)
		{
			sw = filterForText;
		}
		else
		{
			// ALL has no filter of its own, so it is logged and treated as no match.
			logger.error("invalid wordType, wordType=" + wordType);
			return false;
		}
		
		return sw.hasSensitiveWord(text);
	}


	/**
	 * 将文本中的敏感词替换为 replaceChar。
	 * @param wordType 词库类别，NAME 名字、TEXT 内容
	 * @param text 要替换的文本
	 * @param replaceChar 用于替换敏感词的字符
	 * @return 替换后的文本；不含敏感词或 wordType 无效时返回 null
	 */
	public String replaceSensitiveWord(
			WordType wordType, 
			String text, 
			char replaceChar) {
		SensitiveWord sw = null;
		if(wordType == WordType.NAME){
			sw = filterForName;
		}else if(wordType == WordType.TEXT){
			sw = filterForText;
		}else{
			// Returns null here, the same as for text with no match.
			logger.error("invalid wordType, wordType=" + wordType);
			return null;
		}
		
		return sw.replaceSensitiveWord(text, replaceChar);
	}
	
	/**
	 * 说明：从一个excel文件中获取敏感词，并生成本地敏感词文件。
	 * @param excelFilePath: excel文件路径
	 * @param localFilePath：要生成的本地敏感词文件路径
	 */
	public static void CreateLocalWordsFile(String excelFilePath, String localFilePath)
	{
		WordsManager.Instance().CreateLocalWordsFile(excelFilePath, localFilePath);
	}

}
