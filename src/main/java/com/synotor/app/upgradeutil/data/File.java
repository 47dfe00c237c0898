/*
 * Loads a firmware image from the Suota folder on external storage fully into memory, appends one
 * XOR byte over all its bytes, and serves the result as blocks split into 20-byte chunks for
 * SuotaManager. setFileBlockSize must be called with a positive size before the block methods,
 * since they all divide or multiply by it.
 */
package com.synotor.app.upgradeutil.data;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 手机 Suota 目录下的一个固件镜像：整个文件加上一个异或校验字节，按块、按包发送
 */
public class File {
	/** 每个包（一次 GATT 写）的字节数 */
	public static final int CHUNK_SIZE = 20;

	private byte[] bytes;
	private int fileBlockSize;
	private int numberOfBlocks;

	private File(InputStream inputStream) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			byte[] data = out.toByteArray();
			// 文件末尾加上所有字节的异或值，设备据此校验
			bytes = new byte[data.length + 1];
			System.arraycopy(data, 0, bytes, 0, data.length);
			// Example: data 01 02 04 gives check byte 07, so 4 bytes are sent in all.
			bytes[data.length] = getCrc(data);
		} finally {
			// The stream is closed whether reading succeeds or throws.
			inputStream.close();
		}
	}

	private static byte getCrc(byte[] data) {
		byte crc = 0;
		for (byte b : data) {
			crc ^= b;
		}
		return crc;
	}

	/** Suota 目录的路径（不创建目录，list() 时才创建） */
	public static String getFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Suota";
	}

	/**
	 * @return 文件路径 -> 文件名；目录无法建立时返回 null
	 */
	public static Map<String, String> list() {
		java.io.File folder = new java.io.File(getFolderPath());
		// The folder is created when missing; null is returned only if it cannot be created or
		// listed.
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		java.io.File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (java.io.File file : files) {
			// Subfolders are skipped.
			if (file.isFile()) {
				map.put(file.getAbsolutePath(), file.getName());
			}
		}
		return map;
	}

	public static File getByFileName(String fileName) throws IOException {
		return new File(new FileInputStream(getFolderPath() + "/" + fileName));
	}

	public void setFileBlockSize(int fileBlockSize) {
		this.fileBlockSize = fileBlockSize;
		// This rounds up: 1000 data bytes plus the check byte, with block size 240, give 5 blocks.
		numberOfBlocks = (bytes.length + fileBlockSize - 1) / fileBlockSize;
	}

	public int getNumberOfBlocks() {
		return numberOfBlocks;
	}

	/** 第 index 块的字节数（最后一块可能较小） */
	public int getBlockSize(int index) {
		// With that example, block 4 is min(240, 1001 - 960) = 41 bytes.
		return Math.min(fileBlockSize, bytes.length - index * fileBlockSize);
	}

	/** 第 index 块按 CHUNK_SIZE 拆成的包 */
	public byte[][] getBlock(int index) {
		int start = index * fileBlockSize;
		int size = getBlockSize(index);
		// That 41-byte block becomes 3 chunks of 20, 20 and 1 bytes.
		int chunks = (size + CHUNK_SIZE - 1) / CHUNK_SIZE;
		byte[][] block = new byte[chunks][];
		for (int i = 0; i < chunks; i++) {
			int chunkSize = Math.min(CHUNK_SIZE, size - i * CHUNK_SIZE);
			block[i] = new byte[chunkSize];
			System.arraycopy(bytes, start + i * CHUNK_SIZE, block[i], 0, chunkSize);
		}
		return block;
	}
}
