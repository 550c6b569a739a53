/*
 * Builds a small .xls sheet with POI, turns it into a localWords file through
 * WordFilter.CreateLocalWordsFile, then loads a WordFilter from that folder and checks which words
 * reach NAME and TEXT checks. The sheet's type column decides the reach: type 0 counts for both, 1
 * for text only and 2 for names only. A sheet file that does not exist must leave no output file
 * behind.
 */
package net.lanralor.platform.wordfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelWordsFileTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void sheetBecomesWordFileThatLoads() throws Exception {
		File xls = tmp.newFile("words.xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream os = new FileOutputStream(xls)) {
			HSSFSheet sheet = workbook.createSheet();
			HSSFRow header = sheet.createRow(0);
			header.createCell(0).setCellValue("id");
			header.createCell(1).setCellValue("type");
			header.createCell(2).setCellValue("word");
			// A row with no type and one with no word are skipped.
			Object[][] rows = {{0.0, "everywhere"}, {null, "notype"}, {1.0, null}, {1.0, "chatword"}, {"2", "nameword"}};
			for (int i = 0; i < rows.length; i++) {
				HSSFRow row = sheet.createRow(i + 1);
				row.createCell(0).setCellValue(i + 1);
				// Double entries become numeric type cells and String entries become text cells,
				// so the "2" row checks that a type written as text is read like a number; a null
				// type leaves the cell out.
				if (rows[i][0] instanceof Double) {
					row.createCell(1).setCellValue((Double) rows[i][0]);
				} else if (rows[i][0] != null) {
					row.createCell(1).setCellValue((String) rows[i][0]);
				}
				if (rows[i][1] != null) {
					row.createCell(2).setCellValue((String) rows[i][1]);
				}
			}
			// Reading stops at this row, whose first column is blank.
			HSSFRow afterBlank = sheet.createRow(rows.length + 1);
			// Only the first column is left blank, so the row still has a type and a word and is
			// skipped only because reading has stopped.
			afterBlank.createCell(1).setCellValue(1);
			afterBlank.createCell(2).setCellValue("unread");
			workbook.write(os);
		}
		File folder = tmp.newFolder();
		WordFilter.CreateLocalWordsFile(xls.getPath(), new File(folder, "localWords").getPath());
		WordFilter filter = new WordFilter(1, 0, folder.getPath());
		
		String[] words = {"everywhere", "chatword", "nameword", "unread", "notype"};
		// Expected results per word: "unread" comes after the blank row and "notype" has no type,
		// so neither is found by either check.
		boolean[] inName = {true, false, true, false, false};
		boolean[] inText = {true, true, false, false, false};
		for (int i = 0; i < words.length; i++) {
			assertEquals(words[i], inName[i], filter.hasSensitiveWord(WordType.NAME, words[i]));
			assertEquals(words[i], inText[i], filter.hasSensitiveWord(WordType.TEXT, words[i]));
		}
	}
	
	@Test
	public void missingSheetWritesNoFile() {
		File out = new File(tmp.getRoot(), "localWords");
		WordFilter.CreateLocalWordsFile(new File(tmp.getRoot(), "missing.xls").getPath(), out.getPath());
		assertFalse(out.exists());
	}
}
