/*
 * Exports two rows under two headers with HRExportDataHelper.getExportExcelUrl. It then reads the
 * returned URL back as an .xls workbook using Apache POI and checks the sheet name, the header
 * text and style, and the cell values.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.junit.jupiter.api.Test;

class HRExportDataHelperTest {

    @Test
    void writesAnXlsWhoseUrlReadsBack() throws Exception {
        Map<String, Object> first = new HashMap<>();
        first.put("name", "Ann");
        first.put("age", 30);
        Map<String, Object> second = new HashMap<>();
        second.put("name", "Bob");
        // Each head pairs a row key with a column title, and the column order follows the head
        // list: "name" goes to column 0 and "age" to column 1.
        String url = HRExportDataHelper.getExportExcelUrl("people", Arrays.asList(first, second),
                Arrays.asList(new HRExportHeadObject("name", "Name"), new HRExportHeadObject("age", "Age")));
        // The URL's file name is the export title plus ".xls", and the same title names the sheet.
        assertEquals(true, url.endsWith("people.xls"));
        try (InputStream in = new URL(url).openStream(); HSSFWorkbook wb = new HSSFWorkbook(in)) {
            HSSFSheet sheet = wb.getSheetAt(0);
            assertEquals("people", sheet.getSheetName());
            assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Age", sheet.getRow(0).getCell(1).getStringCellValue());
            HSSFCellStyle style = sheet.getRow(0).getCell(0).getCellStyle();
            assertEquals(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex(), style.getFillForegroundColor());
            assertEquals(BorderStyle.THIN, style.getBorderTop());
            assertEquals(HorizontalAlignment.CENTER, style.getAlignment());
            assertEquals("Ann", sheet.getRow(1).getCell(0).getStringCellValue());
            // The integer 30 reads back through getStringCellValue as "30", so values are written
            // as text cells.
            assertEquals("30", sheet.getRow(1).getCell(1).getStringCellValue());
            // The second row has no "age" key, yet the cell exists and holds an empty string; a
            // missing cell would make getCell return null here.
            assertEquals("", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }
}
