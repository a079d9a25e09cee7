/*
 * Static file helpers: copying with parent-directory creation, stream copying, deletion, and name
 * and extension extraction from path strings. It also reads a whole file into memory and computes
 * MD5 hex digests of bytes or a file. copyFile and readFileWithBytes report failure as false or
 * null, while the MD5 methods let their exceptions propagate.
 */
package com.selsatec.epc.common.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件工具方法.
 */
public class FileHelper
{
	/**
	 * 复制文件（目标文件已存在时被覆盖，其所在目录不存在时先创建）.
	 *
	 * @return true表示复制成功
	 */
	public static boolean copyFile(File src, File dest)
	{
		if(src == null || dest == null || !src.isFile())
			return false;
		File parent = dest.getParentFile();
		// The mkdirs result isn't checked; if it fails, opening the FileOutputStream throws and
		// copyFile returns false.
		if(parent != null && !parent.exists())
			parent.mkdirs();
		// try-with-resources closes both streams even when copying fails.
		try(InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest))
		{
			copy(in, out);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * 把输入流的全部内容写到输出流.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		int n;
		while((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/**
	 * 删除文件.
	 *
	 * @return true表示文件已被删除
	 */
	public static boolean deleteFile(String filePath)
	{
		return filePath != null && new File(filePath).delete();
	}

	/**
	 * 文件的扩展名（不含"."；没有扩展名时返回空串）.
	 */
	public static String getFileExName(String fileName)
	{
		if(fileName == null)
			return "";
		int dot = fileName.lastIndexOf('.');
		// The dot must come after the last '/', so a dot in a directory name isn't taken as an
		// extension; e.g. "a.b/c" gives "" and "x/y.tar.gz" gives "gz".
		return (dot >= 0 && dot > fileName.lastIndexOf('/')) ? fileName.substring(dot + 1) : "";
	}

	/**
	 * 路径中的文件名（含扩展名）.
	 */
	public static String getFileName(String filePath)
	{
		if(filePath == null)
			return null;
		// Cuts after whichever separator comes last; with neither separator, -1 + 1 = 0 returns
		// the whole string.
		return filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
	}

	/**
	 * 路径中的文件名（不含扩展名）.
	 */
	public static String getFileNameWithoutExt(String filePath)
	{
		String name = getFileName(filePath);
		if(name == null)
			return null;
		int dot = name.lastIndexOf('.');
		// dot > 0 means a name that starts with its only dot, e.g. ".profile", is returned whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * 读取文件的全部内容.
	 *
	 * @return 文件内容，读取失败时返回null
	 */
	public static byte[] readFileWithBytes(File file)
	{
		if(file == null || !file.isFile())
			return null;
		try(InputStream in = new FileInputStream(file))
		{
			// The array is sized from the file's length before reading, cast to int.
			byte[] data = new byte[(int)file.length()];
			int off = 0, n;
			// read may return fewer bytes than asked for, so it loops until the array is full or
			// the stream ends.
			while(off < data.length && (n = in.read(data, off, data.length - off)) != -1)
				off += n;
			return data;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * 数据的MD5码（32位小写十六进制）.
	 */
	public static String getFileMD5(byte[] data) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		return toHex(md.digest(data));
	}

	/**
	 * 文件的MD5码（32位小写十六进制）.
	 */
	public static String getFileMD5(File file) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		try(InputStream in = new FileInputStream(file))
		{
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] digest)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
