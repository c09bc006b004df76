/*
 * Converts String values between Java and spreadsheet cells. On read it returns the cell's string
 * value with a fixed prefix added; on write it puts the Java string into a cell unchanged. The
 * export service registers it on every writer it builds.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

/**
 * 通用 String 类型转换
 */
public class CustomStringStringConverter implements Converter<String> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public String convertToJavaData(ReadConverterContext<?> context) {
        // Every string read through this converter gets the literal prefix, so a cell "abc"
        // becomes "自定义:abc".
        return "自定义:" + context.getReadCellData().getStringValue();
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<String> context) {
        return new WriteCellData<>(context.getValue());
    }

}
