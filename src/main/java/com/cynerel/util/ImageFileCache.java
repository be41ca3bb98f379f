/*
 * Caches downloaded images as files in a directory on external storage, each named after the last
 * URL segment. The writers, saveBitmap and saveFileStream, skip saving when free space is under 10
 * MB, and the readers, getImage and getFileStream, look up the same path. getImage refreshes a
 * file's modification time on each hit, and the constructor prunes the oldest files when the cache
 * grows past 10 MB, so the timestamps act as a least-recently-used order. getDrawableAsync only
 * downloads bytes and hands them to the caller, leaving storage to it.
 */
package com.cynerel.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 内容摘要:  图像文件缓存管理器，将图片以文件形式缓存在sdcard上<br/><br/>
 */
public class ImageFileCache {
	
	//缓存目录名及缓存文件后缀
	private static final String CACHDIR = "CynerelCach";
	private static final String CACHE_FILE_SUFFIX = ".cach";
	//判断缓存文件上限 单位为：mb
	private static final int CACHE_SIZE = 10;
	private static final int MB = 1024*1024;
	/**
	 * Minimum free space in MB below which saves are skipped and pruning is triggered.
	 */
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;
	
	/**
	 * Pruning runs once per construction, before any read or write through this instance.
	 */
	public ImageFileCache() {
		//清理文件缓存
		removeCache(getDirectory());
	}
	
	//从缓存中获取图片
	public Drawable getImage(String url) {
		final String path = getDirectory() + "/" + convertUrlToFileName(url);
		File file = new File(path);
		if (file.exists()) {
			Drawable d=null;
			WeakReference<Drawable> sr=null;
			try {
				d=Drawable.createFromPath(path);
				sr=new WeakReference<Drawable>(d);
			} catch (OutOfMemoryError e) {
				
				
			}
			
			if (sr!=null) {
				d=sr.get();
			}
			
			// A null decode or an OutOfMemoryError leaves d null, and the file is deleted so the
			// next request downloads it again.
			if (d==null) {
				file.delete();
			} else{
				//更新修改日期
				updateFileTime(path);
				// The hit's timestamp was just refreshed, which keeps the file out of the next
				// prune.
				return d;
			}
		}
		return null;
	}
	
	//将一张图片存储到sdcard中的缓存文件夹
	public static void saveBitmap(Bitmap bm, String url) {
		// Nothing is written for a null bitmap or when less than 10 MB is free; an existing file
		// with the same name is overwritten.
		if (bm == null) {
			return;
		}
		//判断sdcard上空间是否足够
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			return;
		}
		String filename = convertUrlToFileName(url);
		String dir = getDirectory();
		File dirFile = new File(dir);
		if (!dirFile.exists())
			dirFile.mkdirs();
		File file = new File(dir +"/" + filename);
		try {
			file.createNewFile();
			OutputStream outStream = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value 75 is ignored by the encoder.
				bm.compress(Bitmap.CompressFormat.PNG, 75, outStream);
				outStream.flush();
			} finally {
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			android.util.Log.w("ImageFileCache", "FileNotFoundException");
		} catch (IOException e) {
			android.util.Log.w("ImageFileCache", "IOException");
		}
	}
	
	/**
	 * Returns null when no cached file exists for the URL; otherwise the buffer is sized from
	 * available() and filled by one read.
	 */
	public static byte[] getFileStream(String url) throws IOException{
		final String path = getDirectory() + "/" + convertUrlToFileName(url);
		File file = new File(path);
		//如果文件存在
		if(file.exists()){
			//声明流
			InputStream fin=new FileInputStream(path);
			//获取文件长度，设置byte数组的大小
			int length = fin.available();
			byte[] buffer = new byte[length];
			//以流的方式读取文件的长度，赋予byte数组
			fin.read(buffer);
			fin.close();
			return buffer;
		}		
		return null;
	}
	
	/**
	 * Mirrors saveBitmap but writes the downloaded bytes unchanged, so the format the server sent
	 * is kept.
	 */
	public static void saveFileStream(byte[] mSrcByteArray,String url){
		if (mSrcByteArray==null) {
			return;
		}
		
		//判断sdcard上空间是否足够
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			return;
		}
		String filename = convertUrlToFileName(url);
		String dir = getDirectory();
		File dirFile = new File(dir);
		if (!dirFile.exists())
			dirFile.mkdirs();
		File file = new File(dir +"/" + filename);
		try {
			file.createNewFile();
			OutputStream outStream = new FileOutputStream(file);
			try {
				outStream.write(mSrcByteArray);
				outStream.flush();
			} finally {
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			android.util.Log.w("ImageFileCache", "FileNotFoundException");
		} catch (IOException e) {
			android.util.Log.w("ImageFileCache", "IOException");
		}
	}
	
	//缓存超过上限或sdcard空间不足时，删除最早修改的约40%文件
	private boolean removeCache(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		// A missing or unreadable directory counts as nothing to prune.
		if (files == null) {
			return true;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
                      
		// Only names containing .cach count toward the size.
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().contains(CACHE_FILE_SUFFIX)) {
				dirSize += files[i].length();
			}
		}
                      
		if (dirSize > CACHE_SIZE * MB || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			// Removes about 40% of all directory entries, oldest first: with 12 files, 0.4 * 12 +
			// 1 = 5.8, truncated to 5. Entries without the suffix count toward that number but are
			// not deleted.
			int removeFactor = (int) ((0.4 * files.length) + 1);
			Arrays.sort(files, new FileLastModifSort());
			for (int i = 0; i < removeFactor && i < files.length; i++) {
				if (files[i].getName().contains(CACHE_FILE_SUFFIX)) {
					files[i].delete();
				}
                 }
             }

		// Reports false when free space is still at or below 10 MB after pruning.
		if (freeSpaceOnSd() <= CACHE_SIZE) {
			return false;
		}
                      
		return true;
	}
	
	//修改文件的最后修改时间
	public void updateFileTime(String path) {
		// Makes the file the newest for FileLastModifSort, so pruning removes it last.
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}
	
	//计算sdcard上的剩余空间
	private static int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Available blocks times block size, in whole MB. For example, 2000 blocks of 4096 bytes
		// is 8,192,000 bytes, about 7.8 MB, returned as 7, which is under the 10 MB needed to
		// save.
		double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}
	
	//将url转成文件名
	private static String convertUrlToFileName(String url) {
		
		// Only the last path segment is kept, so "a/b/c.jpg" maps to "c.jpg.cach", and two URLs
		// ending in the same segment share one file.
		String[] strs = url.split("/");
		return strs[strs.length - 1]+CACHE_FILE_SUFFIX;
	}
	
	//获得缓存目录
	private static String getDirectory() {
		return getSDPath() + "/" + CACHDIR;
	}

	//取SD卡路径
	private static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		
		// With no mounted storage the path is empty, so the cache directory becomes "/CynerelCach".
		return sdDir != null?sdDir.toString():"";
	}
	
	/**
	 * Orders files by ascending modification time, oldest first.
	 */
	private class FileLastModifSort implements Comparator<File> {
		public int compare(File arg0, File arg1) {
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Builds the File without checking that it exists. The substring keeps the leading slash, so
	 * "a/b/c.jpg" gives the cache directory plus "/c.jpg.cach".
	 */
	public static File checkFileExistence(final String mURL){
		String SDPATH=Environment.getExternalStorageDirectory()+File.separator
        				+CACHDIR;
		String fileName;
		if (mURL.contains("/")) {
			fileName=mURL.substring(mURL.lastIndexOf("/"))+CACHE_FILE_SUFFIX;
		}else{
			fileName=mURL+CACHE_FILE_SUFFIX;
		}
		
		return new File(SDPATH+fileName);
	}
	
	
	public interface ImageCallBack{
		public void onComplete(String src, byte[] response);
	}
	
	/**
	 * Downloads without touching the cache. The callback gets the caller's original src, not the
	 * rewritten request URL, and is not called on failure or a null body.
	 */
	public static void getDrawableAsync(String src,ImageCallBack mCallBack){
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent("Android Ireader ImageAgent");
        String[] allowedContentTypes = new String[] { "application/pdf", "image/png",
            "image/gif", "image/jpeg" };
        //对于图片的不恰当请求进行消除
        String mString = src.replace("@660x440", "@312x208"); 
        
        //空格问题处理
        mString=mString.replaceAll(" ", "%20");
        client.get(mString, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(byte[] response) {
                if (response!=null) {	
                	mCallBack.onComplete(src, response);
                }
            }
            @Override
            public void onStart() {
            	super.onStart();
                // Initiated the request
                System.out.println("onStart");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                System.out.println("onFinish");
            }

            @Override
            public void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
            }
        });
		
	}
	
}
