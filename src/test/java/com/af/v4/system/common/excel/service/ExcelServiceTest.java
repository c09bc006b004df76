/*
 * Exercises ExcelService end to end with real workbooks. Imports read .xls bytes built in memory
 * by xls. Downloads go into a MockHttpServletResponse and are parsed back by read. Server exports
 * go under a temporary root for each test. Rows for exports come from row, whose keys are f0, f1
 * and so on, so with a plain title list each value lands in the column of its position.
 */
package com.af.v4.system.common.excel.service;

import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.template.ExcelTemplate_Blue;
import com.af.v4.system.common.resource.config.ResourceConfig;
import com.alibaba.excel.exception.ExcelAnalysisException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExcelServiceTest {

    /**
     * Maps sheet titles to the field names that key the imported rows.
     */
    private static final Map<String, Object> HEAD_MAP = Map.of("姓名", "name", "年龄", "age");
    /**
     * Titles only; used as export headers and for imports keyed by column index.
     */
    private static final JSONArray HEAD_LIST = new JSONArray(List.of("姓名", "年龄"));

    /**
     * JUnit gives each test a fresh temporary folder, so server exports never see files from
     * another test.
     */
    @TempDir
    Path root;

    // ---------- imports ----------

    @Test
    void importKeysRowsByFieldName() throws IOException {
        // xls writes every cell as a string, so age comes back as "30", and the header row is not
        // among the data rows.
        ExcelResult<Object> result = ExcelService.importExcel(xls(new String[]{"姓名", "年龄"}, new String[]{"张三", "30"}, new String[]{"李四", "25"}), HEAD_MAP, true);
        assertEquals(List.of(Map.of("name", "张三", "age", "30"), Map.of("name", "李四", "age", "25")), result.getList());
        assertEquals("读取成功，共2条数据", result.getAnalysis());
    }

    @Test
    void importSheetWithOnlyHeaderHasNoData() throws IOException {
        // A sheet with only the header row yields no rows, so the summary takes the no-data
        // branch.
        ExcelResult<Object> result = ExcelService.importExcel(xls(new String[]{"姓名", "年龄"}), HEAD_MAP, true);
        assertTrue(result.getList().isEmpty());
        assertEquals("读取失败，未解析到数据", result.getAnalysis());
    }

    @Test
    void importThroughListenerHandedIn() throws IOException {
        // The sheet has only the 年龄 column; the listener built with false still accepts it and
        // keys each row by age alone.
        DefaultExcelListener<Object> listener = new DefaultExcelListener<>(false, HEAD_MAP);
        ExcelResult<Object> result = ExcelService.importExcel(xls(new String[]{"年龄"}, new String[]{"30"}), listener);
        assertEquals(List.of(Map.of("age", "30")), result.getList());
    }

    @Test
    void importChecksHeaderAndRowLength() throws IOException {
        // 电话 is not a key of HEAD_MAP; the read stops with ExcelAnalysisException and the same
        // message is left in the listener's error list.
        DefaultExcelListener<Object> header = new DefaultExcelListener<>(true, HEAD_MAP);
        InputStream unknownHeader = xls(new String[]{"姓名", "电话"}, new String[]{"张三", "1"});
        assertEquals("表头数据无法匹配", assertThrows(ExcelAnalysisException.class, () -> ExcelService.importExcel(unknownHeader, header)).getMessage());
        assertEquals(List.of("表头数据无法匹配"), header.getExcelResult().getErrorList());

        // A second listener keeps the first error out, so the expected count of 1 covers only the
        // row that has two cells under a one-column header.
        DefaultExcelListener<Object> length = new DefaultExcelListener<>(true, HEAD_MAP);
        InputStream longRow = xls(new String[]{"姓名"}, new String[]{"张三", "多余"});
        assertEquals("表格内容数据长度超出表头长度!", assertThrows(ExcelAnalysisException.class, () -> ExcelService.importExcel(longRow, length)).getMessage());
        assertEquals("读取失败，共1条错误：表格内容数据长度超出表头长度!", length.getExcelResult().getAnalysis());
    }

    @Test
    void importRawRowsWithHeaderList() throws IOException {
        // With only a title list, rows are keyed by column index (0 and 1) and values stay
        // strings.
        List<Map<Integer, String>> rows = ExcelService.importExcel(xls(new String[]{"姓名", "年龄"}, new String[]{"张三", "30"}), HEAD_LIST);
        assertEquals(List.of(Map.of(0, "张三", 1, "30")), rows);
    }

    // ---------- downloads ----------

    @Test
    void exportWritesConvertedCellsInGreyTheme() throws IOException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The first value is a 16-digit String, the second a 15-digit Long and the third a
        // LocalDateTime.
        List<Object> rows = List.of(row("1234567890123456", 123456789012345L, LocalDateTime.of(2024, 5, 6, 7, 8, 9)), row("42", 42L, null));
        ExcelService.exportExcel(rows, new JSONArray(List.of("编号", "数量", "时间")), "导出 1", response);

        String disposition = response.getHeader("Content-Disposition");
        // Expected name: "导出 1" percent-encoded with the space as %20, then an underscore, 32
        // lowercase hex characters and .xls.
        assertTrue(disposition.matches("attachment;filename=%E5%AF%BC%E5%87%BA%201_[0-9a-f]{32}\\.xls"), disposition);
        try (Workbook wb = read(response)) {
            Sheet sheet = wb.getSheetAt(0);
            // No template is passed, so the header fill is expected to be 25% grey.
            assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), sheet.getRow(0).getCell(0).getCellStyle().getFillForegroundColor());
            Cell big = sheet.getRow(1).getCell(0);
            assertEquals(CellType.STRING, big.getCellType());
            assertEquals("1234567890123456", big.getStringCellValue());
            // 123456789012345 has exactly 15 digits, so it stays a numeric cell.
            assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(1).getCellType());
            assertEquals(123456789012345d, sheet.getRow(1).getCell(1).getNumericCellValue());
            // The LocalDateTime is written as text in the yyyy-MM-dd HH:mm:ss pattern.
            assertEquals("2024-05-06 07:08:09", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals(42d, sheet.getRow(2).getCell(1).getNumericCellValue());
        }
    }

    @Test
    void exportMarksOnlyAppointedCellsInBlueTheme() throws IOException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Key 1 is the second data row, which is sheet row 2 because the header is row 0; columns
        // 0 and 1 are marked.
        HashMap<Integer, List<Integer>> marks = new HashMap<>(Map.of(1, List.of(0, 1)));
        List<Object> rows = List.of(row("a", "b", "c"), row("d", "e", "f"));
        ExcelService.exportExcel(rows, new JSONArray(List.of("一", "二", "三")), "标记", null, true, new ExcelTemplate_Blue(), true, List.of(marks), response);

        try (Workbook wb = read(response)) {
            Sheet sheet = wb.getSheetAt(0);
            CellStyle head = sheet.getRow(0).getCell(0).getCellStyle();
            assertEquals(IndexedColors.SKY_BLUE.getIndex(), head.getFillForegroundColor());
            assertEquals(IndexedColors.WHITE.getIndex(), wb.getFontAt(head.getFontIndexAsInt()).getColor());
            // Checks all six data cells so the unmarked ones are proven plain too; the message
            // names the failing row:column.
            for (int r = 1; r <= 2; r++) {
                for (int c = 0; c < 3; c++) {
                    CellStyle style = sheet.getRow(r).getCell(c).getCellStyle();
                    boolean marked = r == 2 && c < 2;
                    assertEquals(marked, style.getFillForegroundColor() == IndexedColors.YELLOW.getIndex(), r + ":" + c);
                    assertEquals(marked, wb.getFontAt(style.getFontIndexAsInt()).getColor() == IndexedColors.RED.getIndex(), r + ":" + c);
                }
            }
        }
    }

    @Test
    void styleMapOverridesThemeHeader() throws IOException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Each key overrides one part of the blue theme's header: font size, alignment, font
        // colour and fill colour.
        Map<String, Object> style = Map.of("EXCEL_HEAD_FONT_SIZE", 16, "EXCEL_HEAD_ALIGN", "left", "EXCEL_HEAD_FONT_COLOR", "red", "EXCEL_HEAD_FULL_COLOR", "yellow");
        ExcelService.exportExcel(List.of(row("a")), new JSONArray(List.of("一")), "样式", List.of(style), true, new ExcelTemplate_Blue(), false, null, response);
        try (Workbook wb = read(response)) {
            CellStyle head = wb.getSheetAt(0).getRow(0).getCell(0).getCellStyle();
            assertEquals(IndexedColors.YELLOW.getIndex(), head.getFillForegroundColor());
            assertEquals(HorizontalAlignment.LEFT, head.getAlignment());
            assertEquals(IndexedColors.RED.getIndex(), wb.getFontAt(head.getFontIndexAsInt()).getColor());
            assertEquals(16, wb.getFontAt(head.getFontIndexAsInt()).getFontHeightInPoints());
        }

        // Copied into a HashMap because Map.of gives an unmodifiable map that put would reject.
        Map<String, Object> unknown = new HashMap<>(style);
        unknown.put("EXCEL_HEAD_FULL_COLOR", "no_such_colour");
        // An unknown colour name fails the whole export with the message Excel样式设定异常.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ExcelService.exportExcel(List.of(row("a")), new JSONArray(List.of("一")), "样式", List.of(unknown), true, new ExcelTemplate_Blue(), false, null, new MockHttpServletResponse()));
        assertEquals("Excel样式设定异常", e.getMessage());
    }

    @Test
    void exportTemplateFillsRowsAndRefusesNoData() throws IOException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The template supplies the header row, so data fills sheet rows 1 and 2 in list order.
        ExcelService.exportTemplate(List.of(Map.of("name", "张三", "age", 30), Map.of("name", "李四", "age", 25)), "名单", "template/users.xls", response);
        try (Workbook wb = read(response)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("姓名", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("张三", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("李四", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(25d, sheet.getRow(2).getCell(1).getNumericCellValue());
        }
        // An empty list is refused with IllegalArgumentException and the message 数据为空.
        assertEquals("数据为空", assertThrows(IllegalArgumentException.class, () -> ExcelService.exportTemplate(List.of(), "名单", "template/users.xls", new MockHttpServletResponse())).getMessage());
    }

    @Test
    void templatePagesAtTheXlsLimitWhileAnXlsxExportRunsAlongside() throws IOException {
        List<Object> rows = new ArrayList<>();
        // Builds 65536 rows, n0 to n65535, which is more than one .xls sheet can hold.
        for (int i = 0; i < 65536; i++) {
            rows.add(Map.of("name", "n" + i, "age", i));
        }
        MockHttpServletResponse response = new MockHttpServletResponse() {
            @Override
            public ServletOutputStream getOutputStream() {
                // A wide (XLSX) download on another thread runs after the template chose its type.
                Thread other = new Thread(() -> ExcelService.exportExcel(List.of(row(new Object[256])), new JSONArray(new Object[256]), "宽", new MockHttpServletResponse()));
                // The other export has 256 null cells under 256 header entries, the width that
                // gives .xlsx in the server test.
                other.start();
                try {
                    // join lets that export finish completely before the template's bytes are
                    // written to this response.
                    other.join();
                } catch (InterruptedException e) {
                    // getOutputStream cannot throw InterruptedException, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                return super.getOutputStream();
            }
        };
        ExcelService.exportTemplate(rows, "名单", "template/users.xls", response);
        try (Workbook wb = read(response)) {
            // Sheet 0 holds n0 to n65529 in rows 1 to 65530 below the header; the last 6 rows,
            // n65530 to n65535, go to rows 1 to 6 of sheet 1.
            assertEquals("n65529", wb.getSheetAt(0).getRow(65530).getCell(0).getStringCellValue());
            assertEquals(65530, wb.getSheetAt(0).getLastRowNum());
            assertEquals("n65535", wb.getSheetAt(1).getRow(6).getCell(0).getStringCellValue());
        }
    }

    // ---------- files under the root folder ----------

    @Test
    void exportToServerWritesUnderExportFolder() throws IOException {
        // row gives keys f0 and f1, and HEAD_LIST supplies the titles in the same order.
        String fileName = new ExcelService(new ResourceConfig(root.toString())).exportExcelToServer(List.of(row("张三", 30L)), HEAD_LIST, "用户");
        // The name is the title, an underscore, 32 hex characters and .xls.
        assertTrue(fileName.matches("用户_[0-9a-f]{32}\\.xls"), fileName);
        try (InputStream is = Files.newInputStream(root.resolve("excel/export").resolve(fileName))) {
            // Reading back with HEAD_MAP returns the Long 30 as the string "30".
            assertEquals(List.of(Map.of("name", "张三", "age", "30")), ExcelService.importExcel(is, HEAD_MAP, true).getList());
        }
    }

    @Test
    void exportToServerByFieldListChoosesAndTitlesColumns() throws IOException {
        ExcelService service = new ExcelService(new ResourceConfig(root.toString()));
        // Each entry is field:title. phone is not listed, so it is left out, and the columns
        // follow the list order, age first.
        String fileName = service.exportExcelToServerByFieldList(List.of(Map.of("name", "张三", "age", 30L, "phone", "1")), new JSONArray(List.of("age:年龄", "name:姓名")), "用户");
        try (Workbook wb = WorkbookFactory.create(root.resolve("excel/export").resolve(fileName).toFile())) {
            Sheet sheet = wb.getSheetAt(0);
            // getLastCellNum is one past the last cell index, so 2 means exactly columns 0 and 1.
            assertEquals(2, sheet.getRow(0).getLastCellNum());
            assertEquals("年龄", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("姓名", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(30d, sheet.getRow(1).getCell(0).getNumericCellValue());
            assertEquals("张三", sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void exportToServerPicksXlsxForWideSheetsAndRefusesEscapingNames() throws IOException {
        // The service is rooted at root/base, so a name escaping upward would land beside base and
        // show up in the final listing.
        ExcelService service = new ExcelService(new ResourceConfig(root.resolve("base").toString()));
        JSONArray wide = new JSONArray();
        Map<String, Object> wideRow = new LinkedHashMap<>();
        for (int i = 0; i < 256; i++) {
            wide.put("h" + i);
            wideRow.put("f" + i, i);
        }
        // A sheet with 256 columns is written as .xlsx.
        assertTrue(service.exportExcelToServer(List.of(wideRow), wide, "宽").endsWith(".xlsx"));

        RuntimeException e = assertThrows(RuntimeException.class, () -> service.exportExcelToServer(List.of(row("a", 1L)), HEAD_LIST, "../../../逃逸"));
        // The refusal is wrapped: the cause of the RuntimeException carries the 文件名不合法 message.
        assertTrue(e.getCause().getMessage().startsWith("文件名不合法"), e.getCause().getMessage());
        // Files.list keeps the directory open until the stream is closed; root must contain
        // nothing but base.
        try (var files = Files.list(root)) {
            assertEquals(List.of(root.resolve("base")), files.toList());
        }
    }

    private static Map<String, Object> row(Object... values) {
        // LinkedHashMap keeps the values in argument order, which the export tests rely on to put
        // value i in column i.
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put("f" + i, values[i]);
        }
        return row;
    }

    /**
     * Builds an in-memory .xls with one string cell per entry, where rows[r] becomes sheet row r,
     * so callers pass the header as the first array.
     */
    private static InputStream xls(String[]... rows) throws IOException {
        try (Workbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            // toByteArray copies the bytes, so the returned stream stays readable after the
            // workbook and buffer are closed.
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    private static Workbook read(MockHttpServletResponse response) throws IOException {
        // WorkbookFactory detects .xls or .xlsx from the bytes; callers close the workbook with
        // try-with-resources.
        return WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()));
    }
}
