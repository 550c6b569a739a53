/*
 * Loads word lists for names and for free text, preferring a form POST to a server that sends the
 * game id, environment and locally stored version, and falling back to a JSON words file on disk.
 * Init builds the local file paths and reads the stored version. LoadWords then fetches the text,
 * parses it into NAME and TEXT lists, caches them, and for server data rewrites the words file and
 * then the version file. GainWords reads that cache. CreateLocalWordsFile separately turns the
 * first sheet of an .xls workbook into the JSON shape the parser reads, keyed by WordType numbers.
 */
package net.lanralor.platform.wordfilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the word lists. Init must run before LoadWords, and GainWords gives empty
 * lists until a LoadWords succeeds.
 */
public class WordsManager {
    public static final Logger logger = LoggerFactory.getLogger(WordsManager.class);
    /**
     * Created lazily by Instance on its first call; every caller then shares one cache, one
     * version and one set of paths.
     */
    private static WordsManager _instance;

    private WordsManager() {
    }

    public static WordsManager Instance() {
        if (_instance == null) {
            _instance = new WordsManager();
        }
        return _instance;
    }

    private final static String versionFileName = "version";
    private final static String wordsFileName = "localWords";
    private String versionFilePath = null;
    private String wordsFilePath = null;
    private String serverUrl = null;

    /**
     * Stays null until a parse in LoadWords succeeds; from then on it holds exactly two entries,
     * NAME and TEXT.
     */
    private Map<WordType, List<String>> wordsDataCache = null;

    private int gameId;
    private int env;
    /**
     * -1 means no version was read from disk, and it is sent to the server as is.
     */
    private int version = -1;
    // The version the server sent with its data, taken as version once that data is saved.
    private int serverVersion = -1;

    /**
     * With localPath "/data" the two files become "/data/version" and "/data/localWords". A
     * version file holding "12\n" sets version to 12, a missing or blank file keeps -1, and
     * non-numeric text makes Integer.parseInt throw out of Init.
     */
    public void Init(int gameId, int env, String localPath, String serverUrl) {
        versionFilePath = localPath + File.separator + versionFileName;
        File versionFile = new File(versionFilePath);
        if (versionFile.exists()) {
            String text = FileUtils.readFile(versionFile);
            if (text != null && text.trim().length() > 0) {
                version = Integer.parseInt(text.trim());
            }
        }
        wordsFilePath = localPath + File.separator + wordsFileName;
        // A null serverUrl makes LoadWords skip the server and use only the local file.
        this.serverUrl = serverUrl;
        this.gameId = gameId;
        this.env = env;
    }

    public boolean LoadWords() {
        // Server text wins; the local file is read only when the server step returns null. Data
        // taken from the local file is never written back and leaves version unchanged.
        boolean isDataFromServer = false;
        String wordsText = LoadWordsDataFromServer();
        if(wordsText == null){
            wordsText = LoadWordsDataFromLocalFile();
        }else{
            isDataFromServer = true;
        }

        if(wordsText == null){
            logger.error("Load Words Data Fail!!!");
            return false;
        }

        Map<WordType, List<String>> wordsData = ParseWordsData(wordsText);
        if(wordsData == null){
            logger.error("Parse Words Data Fail!!!");
            return false;
        }

        // The whole map is swapped in one assignment, so lists handed out earlier by GainWords
        // keep their old contents.
        this.wordsDataCache = wordsData;

        // A failed save returns false even though the new lists are already cached, and keeps the
        // old version, so the server sends the data again.
        if(isDataFromServer){
            if(!SaveWordsFile(wordsText) ){
                logger.error("save words data to file fail!!");
                return false;
            }
            // Adopted only after the words file is written, so the version file is updated only
            // once the matching words are on disk.
            version = serverVersion;
            boolean rs = FileUtils.writeStringToFile(versionFilePath, Integer.toString(version),false);
            // A failed version write is only logged and LoadWords still returns true; the next
            // Init then reads the older version and the server may send the same data again.
            if(rs == false){
                logger.error("version information fail to write");
            }
        }
        return true;
    }

    private Map<WordType, List<String>> ParseWordsData(String wordsText) {
        // Expects a JSON object whose keys are the decimal strings of WordType numbers, each
        // mapped to an array of strings. A parse error is logged and leaves this null, which
        // LoadWords treats as failure.
        Map<WordType, List<String>> wordsData = null;

        try {
            List<String> nameWordsList = new ArrayList<String>();
            List<String> textWordsList = new ArrayList<String>();
            List<String> strList = null;

            JSONObject jsonObject = JSON.parseObject(wordsText);

            // Words under ALL go into both lists. With ["a"] under ALL, ["b"] under NAME and ["c"]
            // under TEXT, the name list is [a, b] and the text list is [a, c]; duplicates are
            // kept.
            JSONArray jsonArray = jsonObject.getJSONArray(Integer.toString(WordType.ALL.GetType()));
            if (jsonArray != null) {
                strList = jsonArray.toJavaList(String.class);
                nameWordsList.addAll(strList);
                textWordsList.addAll(strList);
            }

            jsonArray = jsonObject.getJSONArray(Integer.toString(WordType.NAME.GetType()));
            if (jsonArray != null) {
                strList = jsonArray.toJavaList(String.class);
                nameWordsList.addAll(strList);
            }

            jsonArray = jsonObject.getJSONArray(Integer.toString(WordType.TEXT.GetType()));
            if (jsonArray != null) {
                strList = jsonArray.toJavaList(String.class);
                textWordsList.addAll(strList);
            }

            // A missing key adds nothing, so "{}" yields two empty lists rather than null.
            wordsData = new HashMap<WordType, List<String>>();
            wordsData.put(WordType.NAME, nameWordsList);
            wordsData.put(WordType.TEXT, textWordsList);

        } catch (Exception ex) {
            logger.error("ParseWordsData fail! ", ex);
        }

        return wordsData;
    }

    private String LoadWordsDataFromServer() {
        // Returns null when no url is set, on result -109, on any other result besides 1 and 40,
        // or when any step throws, such as a network failure; LoadWords then reads the local file.
        if (serverUrl == null) {
            logger.info("no configure server url, skip to load from server");
            return null;
        }
        String wordData = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("gameId", gameId);
            obj.put("env", env);
            obj.put("version", version);

            Map<String, String> postContent = new HashMap<String, String>();
            // The server receives a single form field "data" whose value is the JSON object
            // {gameId, env, version}.
            postContent.put("data", obj.toJSONString());

            String responseText = sendHttpPostRequest(serverUrl, postContent);

            JSONObject rsObj = JSONObject.parseObject(responseText);

            // Results 1 and 40 both carry data. Its version is kept aside until LoadWords has parsed
            // and saved the data.
            if (rsObj.getInteger("result") == 1 || rsObj.getInteger("result") == 40) {
                serverVersion = rsObj.getInteger("version");
                wordData =  rsObj.getString("data");
            } else {
                if (rsObj.getInteger("result") == -109) {
                    logger.info("Load word from server: don't need to update ");
                }else{
                    logger.error("请求远端获取内容: serverUrl="+serverUrl+";postContent="+obj.toJSONString()+";returnData="+rsObj.toString()+";");
                    logger.error("Load word from server fail, error message is " + rsObj.getString("message"));
                }
            }
        } catch (Exception ex) {
            logger.error("load data from server fail", ex);
        }
        return wordData;
    }

    private String sendHttpPostRequest(String url, Map<String, String> datas) throws Exception {

        // All three timeouts are 60000 ms, that is 60 seconds each, so a stalled server can hold
        // up LoadWords for about a minute per phase.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60000)
                .setConnectTimeout(60000).setConnectionRequestTimeout(60000).build();

        HttpPost httppost = new HttpPost(url);
        httppost.setConfig(requestConfig);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Each map entry becomes one form field, sent below as a UTF-8 url-encoded body.
        for (String key : datas.keySet()) {
            String value = datas.get(key);
            params.add(new BasicNameValuePair(key, value));
        }

        HttpEntity request = new UrlEncodedFormEntity(params, "UTF-8");

        httppost.setEntity(request);

        // The client and the response are closed however the request ends.
        try (CloseableHttpClient httpclient = HttpClients.createDefault();
                CloseableHttpResponse httpResponse = httpclient.execute(httppost)) {
            HttpEntity entity = httpResponse.getEntity();
            String result = null;
            // The status code is not checked: any body is returned as a UTF-8 string, and a
            // response without an entity gives null.
            if (entity != null) {
                result = EntityUtils.toString(entity, "UTF-8");
            }

            return result;
        }
    }

    private String LoadWordsDataFromLocalFile() {
        File localFile = new File(wordsFilePath);
        if (!localFile.exists()) {
            logger.error("Load Words From local fail, path = " + wordsFilePath);
            return null;
        }
        // The raw text is returned unparsed; ParseWordsData handles it exactly like server text.
        return FileUtils.readFile(localFile);
    }

    /**
     * Only NAME and TEXT keys exist, so ALL returns null.
     */
    public List<String> GainWords(WordType wordType) {
        // Before any successful LoadWords a new empty list is returned on each call. Afterwards
        // the cached list object itself is returned, so changes made by a caller are seen by later
        // callers.
        if (this.wordsDataCache == null) {
            return new ArrayList<String>();
        }
        return this.wordsDataCache.get(wordType);
    }

    private boolean SaveWordsFile(String text) {
        // Stores the server text unchanged, so a later fallback to the local file parses the same
        // JSON.
        return FileUtils.writeStringToFile(wordsFilePath, text,false);
    }

    public void CreateLocalWordsFile(String excelFilePath,String localFilePath){
        InputStream is = null;
        HSSFWorkbook hssfWorkbook = null;
        // Writes only TEXT and NAME keys; rows of type ALL are copied into both lists, so the
        // output has no ALL key. The cache, version and version file are not touched.
        try {
            is = new FileInputStream(excelFilePath);
            hssfWorkbook = new HSSFWorkbook(is);
        } catch (Exception e) {
            logger.error("解释文件错误:",e);
            return;
        }
        // Only the first sheet is read.
        HSSFSheet hssfSheet = hssfWorkbook.getSheetAt(0);
        if (hssfSheet == null) {
            logger.info("getSheetAt(0) == null");
            return;
        }

        List<String> textTemps = new LinkedList<String>();
        List<String> nameTemps = new LinkedList<String>();

        // Starts at row 1 so row 0 is skipped as a header; getLastRowNum is zero-based, hence the
        // <= bound.
        for (int rowNum = 1; rowNum <= hssfSheet.getLastRowNum(); rowNum++) {
            HSSFRow hssfRow = hssfSheet.getRow(rowNum);
            if (hssfRow == null) {
                logger.info("hssfRow == null,文件读入停止:rowNum=" + rowNum);
                break;
            }
            HSSFCell xh0 = hssfRow.getCell(0);
            HSSFCell xh1 = hssfRow.getCell(1);
            HSSFCell xh2 = hssfRow.getCell(2);
            // A blank first column ends reading entirely, so rows after a gap are dropped rather
            // than skipped.
            if (xh0 == null || xh0.toString() == null || xh0.toString().trim().length() < 1) {
                logger.info("第一列数据为null,文件读入停止:rowNum=" + rowNum);
                break;
            }

            // Column 1 holds the type and column 2 the word. Rows with no word, or with any other type,
            // are ignored.
            if (xh2 == null) {
                continue;
            }
            // Numeric cells print as text like "2.0", which getExcelIntValue still turns into 2,
            // so they match the integer type numbers.
            int type = getExcelIntValue(xh1);
            if(type == WordType.TEXT.GetType()){
                textTemps.add(xh2.toString());
            }else if(type == WordType.NAME.GetType()){
                nameTemps.add(xh2.toString());
            }else if(type == WordType.ALL.GetType()){
                textTemps.add(xh2.toString());
                nameTemps.add(xh2.toString());
            }
        }

        // These are a semicolon, tab, newline, carriage return, their two-character backslash
        // spellings and a space, added to every name list. The name list is therefore never empty
        // and the NAME key is always written.
        nameTemps.add(";");
        nameTemps.add("\t");
        nameTemps.add("\n");
        nameTemps.add("\r");
        nameTemps.add("\\t");
        nameTemps.add("\\n");
        nameTemps.add("\\r");
        nameTemps.add(" ");

        JSONObject jsonObject = new JSONObject();
        // With no TEXT or ALL rows the TEXT key is left out, which ParseWordsData reads as an
        // empty text list.
        if(textTemps.size() > 0){
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(textTemps);
            jsonObject.put(Integer.toString(WordType.TEXT.GetType()), jsonArray);
        }
        if(nameTemps.size() > 0){
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(nameTemps);
            jsonObject.put(Integer.toString(WordType.NAME.GetType()), jsonArray);
        }
        // The outcome is only logged; the method returns nothing, so callers cannot tell success
        // from failure.
        if(FileUtils.writeStringToFile(localFilePath,jsonObject.toJSONString(),false)){
            logger.info("写入本地字库文件成功！");
        }else{
            logger.error("写入本地字库文件失败了！");
        }
    }

    /**
     * A missing or blank cell gives -1. A formula cell uses its numeric result, and text containing
     * a dot after the first character is parsed as a double and truncated. For example, "2.0" gives
     * 2 and "3.7" gives 3. A leading dot, as in ".5", reaches Integer.parseInt and throws.
     */
    public static Integer getExcelIntValue(HSSFCell cell) {
        int val = -1;
        if (cell == null || cell.toString().trim().length() < 1) {
            return val;
        }
        if (cell.getCellType() == CellType.FORMULA) {
            // A formula cell's printed text is its formula, so its numeric result is read and
            // truncated.
            val = (int) cell.getNumericCellValue();
        } else {
            String cellStr = cell.toString().trim();
            // A position above 0 requires the dot after the first character.
            if (cellStr.indexOf('.') > 0) {
                val = (int) Double.parseDouble(cellStr);
            } else {
                val = Integer.parseInt(cellStr);
            }
        }
        return val;
    }
}
