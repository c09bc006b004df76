/*
 * Adds a font colour and a solid fill to chosen data cells while a sheet is written. For each cell
 * that is not a header, it looks up the cell's data row index in the map. If the cell's column
 * index is listed there, it changes that cell's write style. The map and both colours are set once
 * and used for every cell.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;

import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.FillPatternType;

/**
 * 指定单元格标色
 */
public class CellColorSheetWriteHandler implements CellWriteHandler {
    /**
     * 标色单元格 <'数据行下标（表头下第一行为0）', '列下标列表'>
     */
    private final HashMap<Integer, List<Integer>> appointMap;
    /**
     * 字体颜色
     */
    private final short fontColor;
    /**
     * 填充颜色
     */
    private final short fullColor;

    public CellColorSheetWriteHandler(HashMap<Integer, List<Integer>> appointMap, short fontColor, short fullColor) {
        this.appointMap = appointMap;
        this.fontColor = fontColor;
        this.fullColor = fullColor;
    }

    /**
     * 在样式写入单元格之前，给指定的数据单元格加上字体颜色和实心填充
     */
    @Override
    public void afterCellDispose(CellWriteHandlerContext context) {
        // Boolean.TRUE.equals treats a null head flag as a data cell.
        if (Boolean.TRUE.equals(context.getHead())) {
            return;
        }
        // For example, key 1 with [0, 1] marks columns 0 and 1 of the second data row.
        List<Integer> columns = appointMap.get(context.getRelativeRowIndex());
        if (columns == null || !columns.contains(context.getColumnIndex())) {
            return;
        }
        WriteCellStyle style = context.getFirstCellData().getOrCreateStyle();
        // Only a missing font is replaced, so font settings already on the style are kept and just
        // the colour changes.
        if (style.getWriteFont() == null) {
            style.setWriteFont(new WriteFont());
        }
        style.getWriteFont().setColor(fontColor);
        style.setFillForegroundColor(fullColor);
        style.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
    }
}
