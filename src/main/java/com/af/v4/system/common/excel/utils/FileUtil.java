/*
 * Sets a Content-Disposition header so the response downloads as a file with the given name.
 */
package com.af.v4.system.common.excel.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 下载文件名设置：UTF-8 百分号编码（空格为 %20），中文文件名在浏览器中保持完整
     *
     * @param response     响应
     * @param realFileName 真实文件名
     */
    public static void setAttachmentResponseHeader(HttpServletResponse response, String realFileName) {
        // URLEncoder writes a space as '+'; replacing it with %20 turns "导出 1" into
        // %E5%AF%BC%E5%87%BA%201.
        String percentEncodedFileName = URLEncoder.encode(realFileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment;filename=" + percentEncodedFileName);
    }
}
