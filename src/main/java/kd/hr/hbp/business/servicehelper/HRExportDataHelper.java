/*
 * Builds an .xls workbook in memory from a header list and a list of row maps, stores the file in
 * the temporary file cache and returns its URL. getExportExcelUrl creates one sheet named after
 * the file and writes the header at row 0 and each data map at its list index plus one. It then
 * sizes the columns and hands the workbook to writeFile. Each header object supplies both the
 * alias shown in its header cell and the column id used as the key into every row map, so the
 * header list fixes the column order and decides which map entries are exported.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class HRExportDataHelper {
    /**
     * The suffix is appended only when the file is saved to the cache, so the sheet keeps the bare
     * name.
     */
    private static final String EXCEL_SUFFIX = ".xls";

    /**
     * 生成文件，并通过IO写入excel文件
     *
     * @param fileName       文件名
     * @param exportDataList 要导出的数据
     * @param headDataList   要导出的表头
     * @return 文件url
     */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, fileName);
        // 行号
        int i = 0;
        // 最大长度
        int maxWidth = 255 * 256;
        // 创建表头
        createHeadColumn(wb, sheet, headDataList, i);
        // 创建内容
        createContentColumn(wb, sheet, exportDataList, headDataList);
        // 自适应宽度并且设置
        for (int j = 0; j < headDataList.size(); j++) {
            // Auto-sizing must run after the content rows exist, because it measures the cells
            // already written.
            sheet.autoSizeColumn((short) j);
            // Widths are in 1/256 of a character, and 255*256 is the largest width POI accepts.
            // The auto width is doubled and then capped: 3000 becomes 6000, while 40000 would
            // become 80000 and is capped to 65280.
            int columnWidth = sheet.getColumnWidth(j) * 2;
            sheet.setColumnWidth(j, (columnWidth > maxWidth) ? maxWidth : columnWidth);
        }
        // 生成excel文件，并返回的文件的访问地址
        return writeFile(wb, fileName);
    }

    /**
     * 创建内容行
     *
     * @param wb             excel文件
     * @param sheet          sheet对象
     * @param exportDataList 要导出的数据
     * @param headData       表头
     */
    private static void createContentColumn(HSSFWorkbook wb, HSSFSheet sheet, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headData) {
        // Data row n goes to sheet row n+1 because row 0 holds the header written by
        // createHeadColumn.
        for (int dataRowIndex = 0; dataRowIndex < exportDataList.size(); dataRowIndex++) {
            HSSFRow contentRow = sheet.createRow(dataRowIndex + 1);
            for (int columnIndex = 0; columnIndex < headData.size(); columnIndex++) {
                // Every data row gets one cell per header even when the map lacks that key. A
                // missing key or a null value is written as an empty string, and any other value
                // as its String.valueOf text, so numbers and dates are stored as text.
                HSSFCell columnCell = contentRow.createCell(columnIndex);
                // 设置单元格内容
                columnCell.setCellValue(String.valueOf(exportDataList.get(dataRowIndex).get(headData.get(columnIndex).getColumnId()) == null ? "" : exportDataList.get(dataRowIndex).get(headData.get(columnIndex).getColumnId())));
            }
        }
    }

    /**
     * 创建表头行
     *
     * @param wb         excel文件
     * @param sheet      sheet对象
     * @param headData   表头
     * @param headRawRow 表头所在行
     */
    private static void createHeadColumn(HSSFWorkbook wb, HSSFSheet sheet, List<HRExportHeadObject> headData, int headRawRow) {
        HSSFRow headRow = sheet.createRow(headRawRow);
        for (int j = 0; j < headData.size(); j++) {
            // A null header entry leaves that header cell uncreated.
            if (null != headData.get(j)) {
                HSSFCell cell = headRow.createCell(j);
                cell.setCellValue(headData.get(j).getColumnAlias());
                // 设置单元格内容类型为文本
                cell.setCellType(CellType.STRING);
                // 设置样式
                cell.setCellStyle(getHeadColumnStyle(wb));
            }
        }
    }

    /**
     * 返回表头样式对象
     * <p>
     * 细边框、灰色填充、水平和垂直居中
     * </p>
     *
     * @param wb
     * @return
     */
    private static HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
        // This method is called once per header cell, so each header cell receives its own new
        // style object in the workbook.
        HSSFCellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // 填充色涉及到设置填充色和前景色，如果需要的话在这里去设置
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
        // The solid fill pattern is what makes the grey foreground colour show; without it the
        // fill colour is not drawn.
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        // 设置文本是否垂直居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置是否隐藏
        headColumnStyle.setHidden(false);

        return headColumnStyle;
    }

    /**
     * 写入文件，返回文件访问地址
     *
     * @param wb       excel工作簿对象
     * @param fileName 文件名
     * @return 文件访问地址
     */
    private static String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
        // The workbook is written into memory, and those bytes feed a second stream that the temp
        // file cache reads. Try-with-resources closes both streams after saveAsUrl returns.
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream();) {
            wb.write(outStream);
            outStream.flush();
            //IO流
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());) {
                // For example, the name "report" is saved as "report.xls".
                fileName += EXCEL_SUFFIX;
                //路径
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
            }
        }
    }
}
