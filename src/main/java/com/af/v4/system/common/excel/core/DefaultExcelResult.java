/*
 * Holds one import's rows and error messages and sums them up in a single line.
 */
package com.af.v4.system.common.excel.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 默认 Excel 返回结果
 *
 * @param <T> 实体类
 */
public class DefaultExcelResult<T> implements ExcelResult<T> {
    /**
     * 数据对象列表
     */
    private final List<Map<String, Object>> list = new ArrayList<>();
    /**
     * 错误信息列表
     */
    private final List<String> errorList = new ArrayList<>();

    @Override
    public List<Map<String, Object>> getList() {
        // Returns the live list, so rows added through it are counted by getAnalysis.
        return list;
    }

    @Override
    public List<String> getErrorList() {
        return errorList;
    }

    /**
     * 导入回执，按调用时的数据和错误列表生成
     */
    @Override
    public String getAnalysis() {
        // Errors take precedence over data; their messages follow the error count, joined with no
        // separator.
        if (!errorList.isEmpty()) {
            return "读取失败，共" + errorList.size() + "条错误：" + String.join("", errorList);
        }
        if (list.isEmpty()) {
            return "读取失败，未解析到数据";
        }
        return "读取成功，共" + list.size() + "条数据";
    }
}
