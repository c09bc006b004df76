package com.af.v4.system.common.excel.core;

import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.exception.ExcelCommonException;
import com.alibaba.excel.exception.ExcelDataConvertException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认 Excel 读取监听
 *
 * @param <T> 监听
 */
public final class DefaultExcelListener<T> extends AnalysisEventListener<T> implements ExcelListener<T> {
    private final Logger LOGGER = LoggerFactory.getLogger(DefaultExcelListener.class);
    /**
     * 结果
     */
    private final ExcelResult<T> excelResult = new DefaultExcelResult<>();
    /**
     * 表头列名映射  <'表头名称', '存储字段key'>
     */
    private final Map<String, Object> columMap;
    /**
     * 是否开启校验
     */
    private final Boolean isValidate;
    /**
     * 表头名字 <'列下标', '表头名称'>
     */
    private Map<Integer, String> headMap;

    /**
     * 初始化监听
     *
     * @param isValidate 是否开启校验
     * @param columMap   表头列名映射
     */
    public DefaultExcelListener(boolean isValidate, Map<String, Object> columMap) {
        this.isValidate = isValidate;
        this.columMap = columMap;
    }

    /**
     * 这里会一行行的返回头
     */
    @Override
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
        this.headMap = headMap;
        // 检验表头数据是否不匹配
        Set<String> headList = this.columMap.keySet();
        // Every header cell must be a key of columMap, otherwise the read fails; extra columMap
        // keys missing from the sheet are allowed.
        for (String value : headMap.values()) {
            if (!headList.contains(value)) {
                throw new ExcelCommonException("表头数据无法匹配");
            }
        }
        LOGGER.info("解析到一条表头数据: {}", headMap);
    }

    /**
     * Handle exceptions during parsing.
     *
     * @param exception Exception
     * @param context   AnalysisContext
     */
    @Override
    public void onException(Exception exception, AnalysisContext context) {
        String errMsg = exception.toString();
        if (exception instanceof ExcelDataConvertException) {
            ExcelDataConvertException excelDataConvertException = (ExcelDataConvertException) exception;
            //获取出错行
            Integer rowIndex = excelDataConvertException.getRowIndex();
            //获取出错列
            Integer columnIndex = excelDataConvertException.getColumnIndex();
            // Row and column indexes are zero-based, hence the +1: row index 4, column index 0
            // reads as row 5, column 1. headMap is null if conversion fails before any header row
            // arrived.
            errMsg = StrUtil.format("第{}行-第{}列-表头{}: 解析异常<br/>", rowIndex + 1, columnIndex + 1, headMap.get(columnIndex));
        }

        // A common exception thrown by this listener replaces the message built above; any other
        // exception type is recorded by its own text and kept as the cause.
        if (exception instanceof ExcelCommonException) {
            errMsg = exception.getMessage();
        }
        excelResult.getErrorList().add(errMsg);
        // Rethrowing stops the whole read, so parsing ends at the first error and the error list
        // holds at most one entry from here.
        throw new ExcelAnalysisException(errMsg, exception);
    }

    /**
     * Processing each piece of data parsed.
     *
     * @param data    one row value. Is is same as {@link AnalysisContext#readRowHolder()}
     * @param context analysis context
     */
    @Override
    public void invoke(T data, AnalysisContext context) {
        // Assumes the sheet is read without a head class, so each row arrives as column index to
        // cell value.
        Map<Integer, Object> map = (Map) data;
        // With validation on, a row with more cells than header cells fails, which avoids
        // looking up a column that has no header.
        if (isValidate && (map.size() > this.headMap.size())) {
            throw new ExcelCommonException("表格内容数据长度超出表头长度!");
        }
        Map<String, Object> dataMap = new HashMap<>(map.size());
        map.forEach((k, v) -> {
            // A column index with no header, or a header not in columMap, makes this lookup throw
            // a NullPointerException.
            dataMap.put(this.columMap.get(headMap.get(k)).toString(), v);
        });
        this.excelResult.getList().add(dataMap);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        LOGGER.debug("所有数据解析完成！");
    }

    /**
     * 表格头
     */
    public Map<Integer, String> getHeadMap() {
        return headMap;
    }

    @Override
    public ExcelResult<T> getExcelResult() {
        return excelResult;
    }
}
