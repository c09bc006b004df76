package com.af.v4.system.common.excel.core;

import com.alibaba.excel.read.listener.ReadListener;

/**
 * Excel 读取监听
 *
 * @param <T> 实体类
 */
public interface ExcelListener<T> extends ReadListener<T> {
    /**
     * Lets importExcel return the collected rows and errors after the read finishes.
     */
    ExcelResult<T> getExcelResult();

}
