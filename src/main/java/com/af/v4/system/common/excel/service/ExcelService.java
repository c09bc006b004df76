/*
 * Exports lists of row maps under a JSON array of header names, either as an HTTP attachment or as
 * a file under the configured root, and reads uploaded sheets back into lists of row maps. Each
 * export first calls getExcelType, which picks XLS or XLSX and stores that format's per-sheet row
 * cap in the thread-local pageMaxSize. The size checks and branchSheet read that cap later, so
 * getExcelType must run first on the same thread. The write method builds the writer with
 * converters, column width, row height, optional header style and optional cell colouring. Rows
 * above the cap are spread over several sheets by branchSheet, and template export fills a
 * classpath template instead of writing a header.
 */
package com.af.v4.system.common.excel.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.IdUtil;

import com.af.v4.system.common.excel.constant.ExcelConstant;
import com.af.v4.system.common.excel.convert.BaseDateConverter;
import com.af.v4.system.common.excel.convert.CustomStringStringConverter;
import com.af.v4.system.common.excel.convert.ExcelBigNumberConvert;
import com.af.v4.system.common.excel.core.CellColorSheetWriteHandler;
import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.af.v4.system.common.excel.utils.FileUtil;
import com.af.v4.system.common.resource.config.ResourceConfig;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.exception.ExcelGenerateException;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Only the export-to-server methods are instance methods, because they need the injected resource
 * configuration. Every other method is static.
 */
@Service
public class ExcelService {

    /**
     * Set by getExcelType and read right after it, per thread, so concurrent exports of
     * different types keep their own value.
     */
    private static final ThreadLocal<Integer> pageMaxSize = new ThreadLocal<>();

    /**
     * Supplies the file root path that getFilePath builds the export folder from.
     */
    private final ResourceConfig resourceConfig;

    public ExcelService(ResourceConfig resourceConfig) {
        this.resourceConfig = resourceConfig;
    }


    /**
     * 根据数据量和表头数决定Excel类型，并设置每个sheet的最大行数
     */
    private static String getExcelType(int dataSize, int headSize) {
        String type;
        // XLS is chosen only when the row count is below 65530 and the column count is below the
        // XLS column limit. For example, 70000 rows gives XLSX with a cap of 1048570 rows per
        // sheet.
        if ((dataSize < 65530) && (headSize < SpreadsheetVersion.EXCEL97.getMaxColumns())) {
            type = "XLS";
            pageMaxSize.set(65530);
        } else {
            type = "XLSX";
            pageMaxSize.set(1048570);
        }
        return type;
    }

    /**
     * 将数据写入对应的 sheet
     */
    private static void branchSheet(String sheetName, ExcelWriter writer, List<List<String>> head, List<List<Object>> writeData, List<Object> fillData) {
        int start = 0;
        // Template mode passes null for both head and writeData, so the size then comes from
        // fillData.
        int dataSize = (writeData == null) ? fillData.size() : writeData.size();
        int sheetCount;
        // Ceiling division gives the sheet count. For example, 2000000 rows with a cap of 1048570
        // leaves a remainder, so there are 2 sheets.
        if ((dataSize % pageMaxSize.get()) == 0) {
            sheetCount = dataSize / pageMaxSize.get();
        } else {
            sheetCount = (dataSize / pageMaxSize.get()) + 1;
        }
        //分sheet读写
        try {
            for (int pageNo = 0; pageNo < sheetCount; pageNo++) {
                // The page bounds are [start, end). The last page is clipped to dataSize, so in
                // the example the second sheet holds rows 1048570 to 1999999.
                int end = (pageNo + 1) * pageMaxSize.get();
                if (end > dataSize) {
                    end = dataSize;
                }
                //普通导出
                WriteSheet writeSheet;
                if (head != null) {
                    // Sheets are indexed by pageNo and named with the page number appended, for
                    // example "report0" and "report1". The same header is repeated on each sheet.
                    writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).head(head).build();
                    if (writeData != null) {
                        writer.write(writeData.subList(start, end), writeSheet);
                    }
                } else {//模板导出
                    writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).build();
                    // Filling targets the sheet at index pageNo, so the template must already
                    // contain that many sheets.
                    writer.fill(fillData.subList(start, end), writeSheet);
                }

                start = end;
            }
        } catch (Exception e) {
            // Any failure in the loop, including a missing template sheet, is replaced by this
            // exception with a fixed message, and the original exception is not attached.
            throw new ExcelGenerateException("分页导出错误！如是模板填充导出请确定是否根据文件限制大小提前设置模板页数！");
        }
    }

    /**
     * 设置响应
     */
    private static void resetResponse(String sheetName, String type, HttpServletResponse response) {
        // The download name has a random suffix and the extension that matches the type, so two
        // exports with the same sheet name get different file names.
        String filename = encodingFilename(sheetName, type);
        FileUtil.setAttachmentResponseHeader(response, filename);
        // The content type follows the file type.
        response.setContentType(type.equals("XLS") ? "application/vnd.ms-excel;charset=UTF-8" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8");
    }

    /**
     * 设置文件名字
     */
    private static String encodingFilename(String filename, String type) {
        // The name is the given name, an underscore, a random UUID without dashes and the
        // extension, for example "report_<32 hex chars>.xlsx".
        if (type.equals("XLSX")) {
            return filename + "_" + IdUtil.fastSimpleUUID() + ".xlsx";
        } else if (type.equals("XLS")) {
            return filename + "_" + IdUtil.fastSimpleUUID() + ".xls";
        }
        return filename + "_" + IdUtil.fastSimpleUUID() + ".cvs";
    }

    /**
     * 导入excel， 返回数据会带有表头的数据，不推荐使用
     */
    public static <T> List<T> importExcel(InputStream is, JSONArray headList) {
        // The caller's stream is left open, and every row is read into memory from the first sheet
        // before returning.
        return EasyExcel.read(is).head(assembleHead(headList)).autoCloseStream(false).sheet().doReadSync();
    }

    /**
     * 导入excel
     *
     * @param is         文件流
     * @param headMap    表头列名映射
     * @param isValidate 是否校验表格
     * @return 结果
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, Map<String, Object> headMap, boolean isValidate) {
        // The listener checks each header name against the keys of headMap and rebuilds each row
        // under the mapped keys. Its onException rethrows, so a parse error ends doRead with an
        // ExcelAnalysisException and no result is returned.
        DefaultExcelListener<T> listener = new DefaultExcelListener<>(isValidate, headMap);
        // Reads the first sheet with converters for LocalDateTime, LocalDate and LocalTime. The
        // result is only complete once doRead returns.
        EasyExcel.read(is, listener).sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .registerConverter(new BaseDateConverter.LocalDateConverter())
                .registerConverter(new BaseDateConverter.LocalTimeConverter())
                .doRead();
        return listener.getExcelResult();

    }

    /**
     * 导入excel
     *
     * @param is       文件流
     * @param listener 监听器
     * @return 结果
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, ExcelListener<T> listener) {
        // Unlike the headMap overload, only the LocalDateTime converter is registered here. The
        // listener decides what goes into the returned result.
        EasyExcel.read(is, listener).sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter()).doRead();
        return listener.getExcelResult();
    }

    /**
     * 生成Excel类型和相关样式及处理的对象
     *
     * @param type        Excel类型
     * @param os          输出流
     * @param constants   样式
     * @param hasStyle    是否需要样式
     * @param style       样式
     * @param hasAppoint  是否需要指定颜色
     * @param appointCell 指定的值所加的颜色
     */
    private static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants, boolean hasStyle, List<Object> style, boolean hasAppoint, List<Object> appointCell) {
        // The stream is left open so the caller controls it: the servlet stream belongs to the
        // container, and exportExcelToServer closes its file stream in try-with-resources.
        ExcelWriterBuilder builder = EasyExcel.write(os)
                .autoCloseStream(false)
                // 大数字自动转换 防止失真
                .registerConverter(new ExcelBigNumberConvert())
                .registerConverter(new CustomStringStringConverter())
                //日期转换
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .excelType(ExcelTypeEnum.valueOf(type))
                //自动列宽策略
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                //行高
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20));
        if (hasStyle) {
            HorizontalCellStyleStrategy horizontalCellStyleStrategy = exportStyle(style, constants);
            builder.registerWriteHandler(horizontalCellStyleStrategy);
        }
        if (hasAppoint) {
            // The first element of appointCell must be a HashMap<Integer, List<Integer>>,
            // otherwise the cast throws ClassCastException. The handler is given the red and
            // yellow colour indexes.
            HashMap<Integer, List<Integer>> map = (HashMap<Integer, List<Integer>>) appointCell.get(0);

            CellColorSheetWriteHandler writeHandler = new CellColorSheetWriteHandler(map, IndexedColors.RED.index, IndexedColors.YELLOW.index);
            builder.registerWriteHandler(writeHandler);
        }
        return builder;
    }

    /**
     * 设置导出Excel样式
     */
    private static HorizontalCellStyleStrategy exportStyle(
            List<Object> styleList, ExcelConstant constants) {
        try {
            if (styleList != null) {
                // When a style list is given, its first element must be a map with these four
                // keys. The values are upper-cased and looked up by enum name, so "center" becomes
                // HorizontalAlignment.CENTER and "red" becomes IndexedColors.RED. A missing key or
                // unknown name fails here and is wrapped at the catch.
                Map<String, Object> styleMap = (Map<String, Object>) styleList.get(0);
                short head_font_size = Short.parseShort(styleMap.get("EXCEL_HEAD_FONT_SIZE").toString());
                String head_align = styleMap.get("EXCEL_HEAD_ALIGN").toString().toUpperCase();
                String head_font_color = styleMap.get("EXCEL_HEAD_FONT_COLOR").toString().toUpperCase();
                String head_full_color = styleMap.get("EXCEL_HEAD_FULL_COLOR").toString().toUpperCase();
                // These assignments overwrite the caller's constants object in place, so the next
                // use of the same instance sees the new values.
                constants.EXCEL_HEAD_FONT_SIZE = head_font_size;
                constants.EXCEL_HEAD_ALIGN = HorizontalAlignment.valueOf(head_align);
                constants.EXCEL_HEAD_FONT_COLOR = IndexedColors.valueOf(head_font_color).getIndex();
                constants.EXCEL_HEAD_FULL_COLOR = IndexedColors.valueOf(head_full_color).getIndex();
            }
            // Only the header gets a style. The content style list is empty, so content cells keep
            // the default look.
            return new HorizontalCellStyleStrategy(getWriteCellStyle(constants), new ArrayList<>());
        } catch (Exception e) {
            throw new RuntimeException("Excel样式设定异常", e);
        }
    }

    /**
     * 表头样式构建
     *
     * @return cell style
     */
    private static WriteCellStyle getWriteCellStyle(ExcelConstant constants) {
        // 头的策略
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();
        // 头样式及其字体样式
        WriteFont headFont = new WriteFont();
        // 颜色
        headFont.setColor(constants.EXCEL_HEAD_FONT_COLOR);
        // 字体
        headFont.setFontName(constants.EXCEL_HEAD_FONT_NAME);
        // 字体大小
        headFont.setFontHeightInPoints(constants.EXCEL_HEAD_FONT_SIZE);
        // The font is attached before alignment and fill, but all five header values come from
        // constants. Without a style list they are whatever that object already holds.
        headWriteCellStyle.setWriteFont(headFont);
        // 水平对齐方式
        headWriteCellStyle.setHorizontalAlignment(constants.EXCEL_HEAD_ALIGN);
        // 设置背景色
        headWriteCellStyle.setFillForegroundColor(constants.EXCEL_HEAD_FULL_COLOR);
        //设置缩小字体填充
        headWriteCellStyle.setShrinkToFit(true);
        return headWriteCellStyle;
    }

    /**
     * 普通导出Excel，sheet
     *
     * @param dataList      数据
     * @param headList      表头
     * @param sheetName     sheet 名字
     * @param response      输出流
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName, HttpServletResponse response) {
        // Styling is on, with values from a new ExcelTemplate_Grey instance and no style map, and
        // no cells are coloured.
        exportExcel(dataList, headList, sheetName, null, true, new ExcelTemplate_Grey(), false, null, response);
    }

    /**
     * 普通导出Excel，sheet
     *
     * @param dataList      数据
     * @param headList      表头
     * @param sheetName     sheet 名字
     * @param style         样式
     * @param hasStyle      设置样式
     * @param constants     样式模板
     * @param hasAppoint    是否指定标记颜色
     * @param appointCell   指定标色内容
     * @param response      输出流
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName, List<Object> style, boolean hasStyle, ExcelConstant constants, boolean hasAppoint, List<Object> appointCell, HttpServletResponse response) {
        try {
            String type = getExcelType(dataList.size(), headList.length());
            // Headers and content type are set before getOutputStream and before any bytes are
            // written. Once the response is committed they can no longer change.
            resetResponse(sheetName, type, response);
            ServletOutputStream os = response.getOutputStream();
            List<List<String>> head = assembleHead(headList);
            // Each row's cells come from its map's value order, so columns line up with headList
            // only if every map iterates in header order.
            List<List<Object>> data = assembleData(dataList);
            int dataSize = dataList.size();
            // With caps from getExcelType this branch only runs for XLSX data above 1048570 rows,
            // because XLS is picked only for fewer than 65530 rows.
            if (dataSize > pageMaxSize.get()) {
                //创建 excelWriter
                ExcelWriter excelWriter = write(type, os, constants, hasStyle, style, hasAppoint, appointCell).build();
                branchSheet(sheetName, excelWriter, head, data, null);
                // finish writes the workbook to the stream. Without it the multi-sheet output is
                // never completed.
                excelWriter.finish();
            } else {
                //单sheet导出
                ExcelWriterBuilder builder = write(type, os, constants, hasStyle, style, hasAppoint, appointCell);
                // doWrite builds, writes and finishes the writer in one call, so no explicit
                // finish is needed on this path.
                builder.sheet(sheetName).head(head).doWrite(data);
            }
        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常！", e);
        }
    }

    /**
     * Excel导出
     *
     * @param data         填充对象需要有get方法并且父类的的字段不能被get到
     *                     填充内容为null或空字符串的会忽略替换
     * @param fileName     导出文件名
     * @param templatePath 模板地址
     * @param response     导出响应流
     */
    public static void exportTemplate(List<Object> data, String fileName, String templatePath, HttpServletResponse response) {
        try {
            // Null or empty data is rejected before any response header is set.
            if (CollUtil.isEmpty(data)) {
                throw new IllegalArgumentException("数据为空");
            }
            //模板导出使用XLS类型，且不能自定义样式
            String type = getExcelType(1, 1);
            resetResponse(fileName, type, response);
            ServletOutputStream os = response.getOutputStream();
            ClassPathResource templateResource = new ClassPathResource(templatePath);
            // The template is read fully into memory from the classpath and passed as a byte
            // stream. No header, style or colour handler is added.
            ExcelWriter writer = write(type, os, null, false, null, false, null).withTemplate(new ByteArrayInputStream(templateResource.readBytes())).build();
            //获取填真实数据的长度
            int dataSize = data.size();
            // More than 65530 items are split across template sheets 0, 1 and so on by
            // branchSheet.
            if (dataSize > pageMaxSize.get()) {
                //分sheet导出
                branchSheet(fileName, writer, null, null, data);
            } else {
                //单sheet导出
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                // For a single sheet the fill goes to a sheet built with no index or name. finish
                // below is needed on both paths to write the output.
                writer.fill(data, writeSheet);
            }
            //关闭流
            writer.finish();
        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常", e);
        }
    }

    /**
     * 装配表头数据
     */
    private static List<List<String>> assembleHead(JSONArray headList) {
        // Each header name becomes a one-element list, which is a single header row. For example
        // ["Name","Age"] becomes [["Name"],["Age"]].
        List<List<String>> list = new ArrayList<>();
        headList.forEach((str) -> {
            List<String> heads = new ArrayList<>();
            heads.add(str.toString());
            list.add(heads);
        });
        return list;
    }

    /**
     * 装配内容
     */
    private static List<List<Object>> assembleData(List<Object> dataList) {
        List<List<Object>> lists = new ArrayList<>(dataList.size());

        dataList.forEach((item) -> {
            Collection<Object> values = ((Map) item).values();
            List<Object> data = new ArrayList<>();
            values.forEach((v) -> {
                // Only JSONObject.NULL is shown as "--". A Java null value is kept as null.
                if (JSONObject.NULL == v) {
                    v = "--";
                }
                data.add(v);
            });
            lists.add(data);
        });
        return lists;
    }


    /**
     * 装配内容且根据字段顺序取值
     */
    private static List<List<Object>> assembleData(List<Object> dataList, List<String> fields) {
        List<List<Object>> lists = new ArrayList<>(dataList.size());

        dataList.forEach((item) -> {
            List<Object> data = new ArrayList<>();
            fields.forEach(field -> {
                // A field absent from the row map gives null, not "--", because only
                // JSONObject.NULL is replaced.
                Object v = ((Map) item).get(field);
                if (JSONObject.NULL == v) {
                    v = "--";
                }
                data.add(v);
            });
            lists.add(data);
        });
        return lists;
    }

    /**
     * 导出Excel到服务器中
     *
     * @return 生成的文件名
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields, String sheetName, List<Object> style, boolean hasStyle, ExcelConstant constant, boolean hasAppoint, List<Object> appointCell) {
        try {
            String type = getExcelType(dataList.size(), headList.length());
            // The file name gets a random suffix and extension; the sheet keeps the given name.
            String encodedName = encodingFilename(sheetName, type);
            String filePath = getFilePath();
            // encodedName is never null here, so the UUID fallback in getFileName is not used on
            // this path.
            String fileName = getFileName(encodedName);
            List<List<String>> head = assembleHead(headList);
            List<List<Object>> data = (fields == null) ? assembleData(dataList) : assembleData(dataList, fields);
            int dataSize = dataList.size();
            Path baseDir = Paths.get(filePath).toAbsolutePath().normalize();
            // The resolved path must stay inside the export folder and must not be the folder
            // itself; otherwise the name is rejected before any file is opened.
            Path target = baseDir.resolve(fileName).normalize();
            if (!target.startsWith(baseDir) || target.equals(baseDir)) {
                throw new IllegalArgumentException("文件名不合法: " + fileName);
            }
            // The file stream closes only after the writer has finished, because write sets
            // autoCloseStream(false).
            try (FileOutputStream fos = new FileOutputStream(target.toFile())) {
                if (dataSize > pageMaxSize.get()) {
                    //创建 excelWriter
                    ExcelWriter excelWriter = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell).build();
                    branchSheet(sheetName, excelWriter, head, data, null);
                    excelWriter.finish();
                } else {
                    //单sheet导出
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            // Only the file name is returned, not the folder path.
            return fileName;
        } catch (Exception e) {
            // Every failure, including a rejected file name or a style error, is wrapped in a
            // RuntimeException with the cause attached.
            throw new RuntimeException("创建Excel异常！", e);
        }

    }

    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName) {
        // Columns follow each row map's value order, with no style and no cell colouring.
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null, false, null);
    }

    public String exportExcelToServerByFieldList(List<Object> dataList,
                                                 JSONArray fieldList, String sheetName) {
        JSONArray headList = new JSONArray();
        // Each entry must be a String shaped "field:Header". For example "age:Age" gives field
        // "age" and header "Age". An entry with no colon throws ArrayIndexOutOfBoundsException,
        // and anything after a second colon is ignored.
        List<String> fields = new ArrayList<>(fieldList.length());
        for (Object temp : fieldList) {
            fields.add(((String) temp).split(":")[0]);
            headList.put(((String) temp).split(":")[1]);
        }
        return exportExcelToServer(dataList, headList, fields, sheetName, null,
                false, null, false, null);
    }


    private String getFilePath() {

        // The export folder is the configured root plus "/excel/export/". Missing parent folders
        // are created as well.
        String filePath = this.resourceConfig.getFileRootPath() + "/excel/export/";
        //如果文件夹不存在则创建
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    private String getFileName(String name) {
        // A null name falls back to a random UUID with the ".xlsx" extension.
        return name == null ? UUID.randomUUID() + ".xlsx" : name;
    }

}
