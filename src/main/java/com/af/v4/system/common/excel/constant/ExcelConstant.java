/*
 * Holds the header and content style settings for spreadsheet exports as public mutable fields:
 * font colour, fill colour, font name, font size and horizontal alignment. The export service
 * reads the header values into a cell style and can overwrite them in place from a caller's style
 * map.
 */
package com.af.v4.system.common.excel.constant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * Colours are stored as short POI colour indexes, such as IndexedColors.RED.getIndex(), not as RGB
 * values.
 */
public class ExcelConstant {
    /**
     * 表头字体颜色
     */
    public Short EXCEL_HEAD_FONT_COLOR;
    /**
     * 表头背景色
     */
    public Short EXCEL_HEAD_FULL_COLOR;
    /**
     * 表头字体
     */
    public String EXCEL_HEAD_FONT_NAME;
    /**
     * 表头字体大小
     */
    public Short EXCEL_HEAD_FONT_SIZE;
    /**
     * 表头单元居中方式
     */
    public HorizontalAlignment EXCEL_HEAD_ALIGN;

    /**
     * 表格内容字体颜色
     */
    public Short EXCEL_CONTENT_FONT_COLOR;
    /**
     * 表格内容字体
     */
    public String EXCEL_CONTENT_FONT_NAME;
    /**
     * 表格内容字体大小
     */
    public Short EXCEL_CONTENT_FONT_SIZE;
    /**
     * 表格内容居中方式
     */
    public HorizontalAlignment EXCEL_CONTENT_ALIGN;
    /**
     * 表格内容背景色
     */
    public Short EXCEL_CONTENT_FULL_COLOR;
}
