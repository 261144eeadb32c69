/*
 * Holds app-wide values: database path, archive name, page size and record count.
 */
package com.soldedex.zldbp;

public class AppConfig {
	// 数据库文件，启动时由AppActivity设为应用自己目录下的文件
	public static String dbfile;
	public static final String dbZip = "funny.zip";
	public static final int pageSize = 20;
	public static final int totalRecord = 14100;
}
