/*
 * Converts java.time values to and from text cells with one fixed pattern per type. The base class
 * keeps the Java type, a formatter built once from the pattern, and a parse function. Writing
 * formats the value with that formatter. Reading passes the cell's string and the same formatter
 * to the parse function. Each nested subclass only fixes the type, the pattern and the parse
 * method.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.BiFunction;

/**
 * 日期时间类型转换：按格式读写文本单元格
 *
 * @param <T> 日期时间类型
 */
public abstract class BaseDateConverter<T extends TemporalAccessor> implements Converter<T> {

    private final Class<T> javaType;
    private final DateTimeFormatter formatter;
    private final BiFunction<String, DateTimeFormatter, T> parser;

    protected BaseDateConverter(Class<T> javaType, String pattern, BiFunction<String, DateTimeFormatter, T> parser) {
        this.javaType = javaType;
        // ofPattern rejects an invalid pattern with IllegalArgumentException, so a bad pattern
        // fails when the converter is built, not on each cell.
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.parser = parser;
    }

    @Override
    public Class<?> supportJavaTypeKey() {
        return javaType;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public T convertToJavaData(ReadConverterContext<?> context) {
        // Text that does not match the pattern throws DateTimeParseException; for the date-time
        // converter, 2024-05-06 07:08:09 parses but 2024-5-6 7:08:09 does not.
        return parser.apply(context.getReadCellData().getStringValue(), formatter);
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<T> context) {
        return new WriteCellData<>(formatter.format(context.getValue()));
    }

    /**
     * LocalDateTime 转换，yyyy-MM-dd HH:mm:ss
     */
    public static class LocalDateTimeConverter extends BaseDateConverter<LocalDateTime> {
        public LocalDateTimeConverter() {
            super(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", LocalDateTime::parse);
        }
    }

    /**
     * LocalDate 转换，yyyy-MM-dd
     */
    public static class LocalDateConverter extends BaseDateConverter<LocalDate> {
        public LocalDateConverter() {
            super(LocalDate.class, "yyyy-MM-dd", LocalDate::parse);
        }
    }

    /**
     * LocalTime 转换，HH:mm:ss
     */
    public static class LocalTimeConverter extends BaseDateConverter<LocalTime> {
        public LocalTimeConverter() {
            super(LocalTime.class, "HH:mm:ss", LocalTime::parse);
        }
    }
}
