package wordserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the word-list server, which can't be had here; for tests and tries only.
 * Written from its caller, WordsManager. It serves one words file (the same JSON as localWords)
 * on loopback, reading it at each request; the file's version is its last-modified time in
 * seconds. A form POST whose field "data" holds {"gameId","env","version"} gets
 * {"result":1,"version":V,"data":"<the file's text>"} when the caller's version differs, and
 * {"result":-109} when it is V.
 */
public class WordListServer {
	
	public static HttpServer start(int port, File wordsFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = answer(form, wordsFile).toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server;
	}
	
	private static JSONObject answer(String form, File wordsFile) {
		JSONObject reply = new JSONObject();
		try {
			String data = null;
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("data")) {
					data = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
				}
			}
			JSONObject request = JSON.parseObject(data);
			int version = (int) (wordsFile.lastModified() / 1000);
			if (request.getIntValue("version") == version) {
				reply.put("result", -109);
			} else {
				reply.put("result", 1);
				reply.put("version", version);
				reply.put("data", new String(Files.readAllBytes(wordsFile.toPath()), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply.put("result", -1);
			reply.put("message", "bad request: " + e);
		}
		return reply;
	}
	
	/**
	 * Arguments: the port, then the words file.
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("word-list server stand-in on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
	}
}
