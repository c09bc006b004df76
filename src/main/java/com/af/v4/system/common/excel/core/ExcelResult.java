package com.af.v4.system.common.excel.core;

import java.util.List;
import java.util.Map;

/**
 * Excel 返回结果
 *   T ：泛型，对应实体类
 */
public interface ExcelResult<T> {

	/**
	 * 对象列表
	 */
	List<Map<String, Object>> getList();

	/**
	 * 错误列表
	 */
	List<String> getErrorList();

	/**
	 * 导入回执
	 */
	String getAnalysis();

}
