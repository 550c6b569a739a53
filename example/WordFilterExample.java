import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.lanralor.platform.wordfilter.WordFilter;
import net.lanralor.platform.wordfilter.WordType;

/**
 * Example: builds a WordFilter on the words folder given first (and on the server URL given
 * second, if any), then prints for each line read from standard input whether NAME and TEXT hold
 * a sensitive word, and the line masked with '*' (null when nothing matched).
 */
public class WordFilterExample {
	
	public static void main(String[] args) throws Exception {
		WordFilter filter = new WordFilter(1, 0, 0, args[0], args.length > 1 ? args[1] : null);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		String line;
		while ((line = in.readLine()) != null) {
			for (WordType type : new WordType[] {WordType.NAME, WordType.TEXT}) {
				out.println(type + ": " + filter.hasSensitiveWord(type, line) + " " + filter.replaceSensitiveWord(type, line, '*'));
			}
		}
		// The refresh thread started with a server URL never ends by itself.
		System.exit(0);
	}
}
