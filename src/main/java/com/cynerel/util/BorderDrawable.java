/*
 * Draws a photo inside a gray border, reading the photo from an on-disk cache file derived from
 * mPhotoURL. While that file is missing, it draws a shared frame bitmap with a loading placeholder
 * centred on it. The frame and the placeholder are decoded once into static fields and shared by
 * every instance. Each instance keeps its current bitmap in a SoftReference, so memory pressure
 * can drop it and draw then decodes it again.
 */
package com.cynerel.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;

import net.pririlor.infzmreader.R;

public class BorderDrawable extends BitmapDrawable {
	protected Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	protected int mBorder;
	protected SoftReference<Bitmap> mSRBitmap;
	protected String mPhotoURL;
	private Context mContext;

	public BorderDrawable(Context context) {
		super();
		mContext = context;
		// The border is 2 dp converted to pixels; for example a density of 1.5 gives a 3 px
		// border.
		final float scale = context.getResources().getDisplayMetrics().density;
		// 单位 dp 转换为 px
		mBorder = (int) (2.0f * scale);

		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing at all is drawn while mPhotoURL is null.
		if (mPhotoURL != null){
			//图片缓存路径
			final String mPhotoPathRoot = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
			.append("/CynerelCach").toString();
			//图片文件名
			final String mPhotoName = mPhotoURL.substring(mPhotoURL.lastIndexOf("/"));
			//图片完整路径
			final String mPhotoPath = new StringBuilder(mPhotoPathRoot).append(mPhotoName).append(".cach").toString();
			
			// The cache path is the external storage root plus /CynerelCach, then the URL text
			// from its last slash, then .cach; for example a URL ending in /b.jpg maps to
			// root/CynerelCach/b.jpg.cach.
			final File mFile = new File(mPhotoPath);
			
			Rect rect = getBounds();
			
			// The stroked rectangle sits mBorder pixels outside the bounds on every side.
			canvas.drawRect(rect.left - mBorder, rect.top - mBorder, rect.right
					+ mBorder, rect.bottom + mBorder, mPaint);
			
			// 加载完毕
			if (mFile.exists()) {
				// 设置图片内容
				super.draw(canvas);
				
				// The photo is decoded when there is no bitmap yet, when the old one was
				// collected, or when the field still holds the loading frame from an earlier draw.
				if (mSRBitmap == null || mSRBitmap.get() == null || mSRBitmap.get() == mFrameBitmap)
				mSRBitmap = new SoftReference<Bitmap>(BitmapFactory.decodeFile(mPhotoPath));
				
				final Bitmap mDrawable = mSRBitmap.get();
				// 在容器中绘制图片
				canvas.drawBitmap(mDrawable, null, rect, mPaint);
			}
			// 加载中
			else {
				// 设置容器内容
				super.draw(canvas);
				
				// The same field holds the loading frame until the file exists, then the photo
				// replaces it.
				if (mSRBitmap == null || mSRBitmap.get() == null)
				mSRBitmap = new SoftReference<Bitmap>(getFrameBitmap(mContext
						.getResources()));
				final Bitmap mLoadingBG = mSRBitmap.get();
				// The placeholder is placed at half of rect.right and half of rect.bottom, less
				// half its own size; for example bounds 0,0,200,100 with a 40x20 placeholder put
				// it at 80,40.
				final Bitmap mLoading = getLoadingBitmap(mContext.getResources());
				// 绘制容器
				canvas.drawBitmap(mLoadingBG, null, rect, mPaint);
				// 在容器中绘制图片
				canvas.drawBitmap(mLoading, (rect.right >> 1)
						- (mLoading.getWidth() >> 1), (rect.bottom >> 1)
						- (mLoading.getHeight() >> 1), mPaint);
					
			}
		}
	}

	// 静态图片加载中
	private static Bitmap mLoadingBitmap;

	/**
	 * Decoded on first use and then kept in a static field, so every instance shares one bitmap.
	 */
	public static Bitmap getLoadingBitmap(Resources res) {
		if (mLoadingBitmap == null)
			mLoadingBitmap = BitmapFactory.decodeResource(res,
					R.drawable.image_placeholder);
		return mLoadingBitmap;
	}

	// 静态容器加载中
	private static Bitmap mFrameBitmap;

	public static Bitmap getFrameBitmap(Resources res) {
		if (mFrameBitmap == null)
			mFrameBitmap = BitmapFactory.decodeResource(res,
					R.drawable.placeholder_bg);
		return mFrameBitmap;
	}
}
