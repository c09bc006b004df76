/*
 * Round-trips two rows through the service. It exports them with chosen fields and titles into the
 * export folder under the given root. It then reads the written file back with a title-to-field
 * map and prints each row and the summary.
 */
package com.af.v4.system.common.excel;

import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.service.ExcelService;
import com.af.v4.system.common.resource.config.ResourceConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 示例：导出两行数据到文件根目录，再导入读回
 * 用法：mvn -B test-compile exec:java -Dexec.args=<文件根目录>
 */
public class ExcelExample {

    public static void main(String[] args) throws Exception {
        // The root folder must be the first argument; running with no arguments fails here.
        String root = args[0];
        ExcelService excelService = new ExcelService(new ResourceConfig(root));
        List<Object> rows = List.of(Map.of("name", "张三", "age", 30L), Map.of("name", "李四", "age", 25L));
        // Each entry is field:title, so the columns are name then age, headed 姓名 and 年龄.
        String fileName = excelService.exportExcelToServerByFieldList(rows, new JSONArray(List.of("name:姓名", "age:年龄")), "用户");
        System.out.println("文件: " + fileName);
        // Rebuilds the path the export wrote to: root/excel/export/<returned name>.
        try (InputStream is = new FileInputStream(root + "/excel/export/" + fileName)) {
            ExcelResult<Object> result = ExcelService.importExcel(is, Map.of("姓名", "name", "年龄", "age"), true);
            result.getList().forEach(System.out::println);
            System.out.println(result.getAnalysis());
        }
    }
}
