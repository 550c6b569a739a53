package net.lanralor.platform.wordfilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the word and version files, in UTF-8.
 */
public class FileUtils {
	
	public static final Logger logger = LoggerFactory.getLogger(FileUtils.class);
	
	/**
	 * 说明：读取文件的全部内容
	 * @return 文件内容；读取失败时返回 null
	 */
	public static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error("readFile fail, path = " + file, e);
			return null;
		}
	}
	
	/**
	 * 说明：将文本写入文件
	 * @param append：true 时追加到文件末尾，否则覆盖
	 * @return 写入成功返回 true
	 */
	public static boolean writeStringToFile(String path, String text, boolean append) {
		try (OutputStream os = new FileOutputStream(path, append)) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			logger.error("writeStringToFile fail, path = " + path, e);
			return false;
		}
	}
}
