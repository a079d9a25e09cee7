package com.renvovan.rbchat.http.file.dto;

/**
 * 大文件文件路径中专用的文件类型常量（注意：很多需要从客户端参数传递过来的常量是在客户端传的是其
 * 数值对应的字符串形式，所以此处统一使用int值常量）.
 * 
 */
public interface BigFileType
{
	/** 普通大文件。 */
	public static final int FILE_TYPE_COMMON_BIG_FILE = 0;
	
	/** 普通小视频。 */
	public static final int FILE_TYPE_SHORT_VIDEO = 1;
}
