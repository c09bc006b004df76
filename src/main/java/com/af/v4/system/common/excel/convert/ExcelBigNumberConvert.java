/*
 * Converts Long fields so that values with more than 15 digits are written as text cells and
 * shorter ones as numeric cells; reading accepts either a numeric cell or trimmed text.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.math.BigDecimal;

/**
 * 大数字转换：Excel 只保留 15 位有效数字，超过 15 位的数字按文本写出，防止失真
 */
public class ExcelBigNumberConvert implements Converter<Long> {

    /**
     * Excel 数字的最大有效位数
     */
    private static final int MAX_NUMBER_DIGITS = 15;

    @Override
    public Class<?> supportJavaTypeKey() {
        return Long.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Long convertToJavaData(ReadConverterContext<?> context) {
        ReadCellData<?> cellData = context.getReadCellData();
        if (cellData.getType() == CellDataTypeEnum.NUMBER) {
            // longValue drops any fraction, so a numeric cell holding 12.9 reads as 12.
            return cellData.getNumberValue().longValue();
        }
        // Text that is not a whole decimal number throws NumberFormatException.
        return Long.parseLong(cellData.getStringValue().trim());
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<Long> context) {
        Long value = context.getValue();
        // The minus sign is not counted: -123456789012345 has 15 digits and stays numeric, while
        // 1234567890123456 has 16 and is written as the text "1234567890123456".
        String digits = String.valueOf(value).replace("-", "");
        if (digits.length() > MAX_NUMBER_DIGITS) {
            return new WriteCellData<>(String.valueOf(value));
        }
        return new WriteCellData<>(BigDecimal.valueOf(value));
    }
}
