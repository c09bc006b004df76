/*
 * Gives spreadsheet styling a green theme by writing fixed values into the style fields inherited
 * from ExcelConstant. The same-named fields declared here only hide the parent's fields. The
 * constructor's copies are the only thing that makes these values visible through an ExcelConstant
 * reference.
 */
package com.af.v4.system.common.excel.template;

import com.af.v4.system.common.excel.constant.ExcelConstant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 电子表格，绿色主题
 */
public class ExcelTemplate_Green extends ExcelConstant {

    //表格首行设置
    public final Short EXCEL_HEAD_FONT_COLOR = IndexedColors.WHITE.getIndex();//字体颜色
    /**
     * The header fill is a POI palette index for sea green and sits under white header text. The
     * body fill further down stays sky blue.
     */
    public final Short EXCEL_HEAD_FULL_COLOR = IndexedColors.SEA_GREEN.getIndex();//单元格填充颜色
    public final String EXCEL_HEAD_FONT_NAME = "微软雅黑";//字体名称
    public final Short EXCEL_HEAD_FONT_SIZE = 11;//字号
    public final HorizontalAlignment EXCEL_HEAD_ALIGN = HorizontalAlignment.CENTER;//水平方向对齐方式

    //表格内容设置
    public final Short EXCEL_CONTENT_FONT_COLOR = IndexedColors.BLACK.getIndex();//字体颜色
    public final String EXCEL_CONTENT_FONT_NAME = "微软雅黑";//字体名称
    public final Short EXCEL_CONTENT_FONT_SIZE = 11;//字号
    public final HorizontalAlignment EXCEL_CONTENT_ALIGN = HorizontalAlignment.CENTER;//水平方向对齐方式
    public final Short EXCEL_CONTENT_FULL_COLOR = IndexedColors.SKY_BLUE.getIndex();//单元格填充颜色

    public ExcelTemplate_Green() {
        // The initialisers above have already run when this body starts, so each copy moves a set
        // value. Leaving one out keeps ExcelConstant's own value for that setting.
        super.EXCEL_HEAD_FONT_COLOR = EXCEL_HEAD_FONT_COLOR;
        super.EXCEL_HEAD_FULL_COLOR = EXCEL_HEAD_FULL_COLOR;
        super.EXCEL_HEAD_FONT_NAME = EXCEL_HEAD_FONT_NAME;
        super.EXCEL_HEAD_FONT_SIZE = EXCEL_HEAD_FONT_SIZE;
        super.EXCEL_HEAD_ALIGN = EXCEL_HEAD_ALIGN;
        super.EXCEL_CONTENT_FONT_COLOR = EXCEL_CONTENT_FONT_COLOR;
        super.EXCEL_CONTENT_FONT_NAME = EXCEL_CONTENT_FONT_NAME;
        super.EXCEL_CONTENT_FONT_SIZE = EXCEL_CONTENT_FONT_SIZE;
        super.EXCEL_CONTENT_ALIGN = EXCEL_CONTENT_ALIGN;
        super.EXCEL_CONTENT_FULL_COLOR = EXCEL_CONTENT_FULL_COLOR;
    }

}
