/*
 * File helpers for deleting, creating files and directories, saving a bitmap as PNG, and reading
 * or writing UTF-8 text. Errors are printed and swallowed rather than thrown. readText returns
 * null on failure and the other methods just return, so callers get no failure signal. Streams are
 * passed to StreamUtils.close in finally blocks.
 */
package com.bralazo.util;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 文件工具类
 *
 */
public class FileUtils {

	/**
	 * 删除文件
	 */
	public static void deleteFile(File file) {
		if(file != null && file.exists()){
			// The boolean result of delete is ignored, so a failed delete is silent.
			file.delete();
		}
	}

	/**
	 * 创建文件 (若目录不存在则会自动创建相应目录)
	 */
	public static void createFile(File file) {
		if(file != null) {
			if(!file.exists()){
				// Parent directories are made first so createNewFile does not fail on a missing
				// path. For a bare name getParentFile is null, which createDirectory ignores.
				createDirectory(file.getParentFile());
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 创建目录
	 */
	public static void createDirectory(File dirFile) {
		if(dirFile != null) {
			if(!dirFile.exists()){
				dirFile.mkdirs();
			}
		}
	}

	/**
	 * 保存Bitmap (PNG格式)
	 */
	public static void saveBitmap(File file, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			// FileOutputStream creates the file but not its directories, hence createFile first.
			createFile(file);
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(out);
		}
	}

	/**
	 * 读取文本 (UTF-8)
	 *
	 * @return 文件内容, 读取失败时为null
	 */
	public static String readText(File file) {
		String txt = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String content = "";
			char[] buf = new char[1024];
			int len;
			// Reads 1024-char chunks until -1 marks the end. An empty file yields an empty string,
			// not null.
			while ((len = br.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			txt = sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(fis);
			StreamUtils.close(isr);
			StreamUtils.close(br);
		}
		return txt;
	}

	/**
	 * 将txt写入文件 (UTF-8)
	 */
	public static void writeText(File file, String txt) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			// Opening truncates any existing content. Nothing here creates a missing parent
			// directory, unlike saveBitmap.
			fos = new FileOutputStream(file);
			osw = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(osw);
			bw.write(txt);
			// The flush is required because the finally block closes the file stream before the
			// buffered writers.
			bw.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(fos);
			StreamUtils.close(osw);
			StreamUtils.close(bw);
		}
	}
}
