package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * 文件类消息（大文件、短视频）的内容：以JSON形式作为消息内容收发和保存.
 * <p>
 * 发出时filePath为null（对方用自已的保存路径），本地保存的消息中为文件的本地路径。
 */
public class FileMeta
{
	private String fileName;
	private String fileMd5;
	private long fileLength;
	private String filePath;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	/**
	 * @return 解析出错或json为null时返回null
	 */
	public static FileMeta fromJSON(String json)
	{
		try
		{
			return new Gson().fromJson(json, FileMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public FileMeta setFilePath(String filePath)
	{
		this.filePath = filePath;
		return this;
	}
}
