/*
 * Renders an article as a vertical column of views inside a scroll view. setText(Content) clears
 * the column and appends, in order: a header of title, time and author, a border image, the shared
 * ad frame, the body with style blocks removed, a divider, and a related-content or blank tail.
 * Each HTML piece becomes its own padded TextView through Html.fromHtml, which calls back into
 * this view for images, widgets, drawables and class styles. onStop clears the ads and onDestroy
 * releases the shared audio player.
 */
package com.cynerel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cynerel.model.Content;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.XingYunLocalSP;

import cynerel.text.Html;
import cynerel.text.CynerelHtmlToSpannedConverter;
import cynerel.text.TextView;

import java.io.File;
import java.lang.ref.SoftReference;

import net.pririlor.infzmreader.CynerelReader;
import net.pririlor.infzmreader.R;

/**
* 描述：显示文章的VerticalView
*/
public class VerticalView extends ScrollView implements EngineHelper{

	private Context mContext;
	private LinearLayout mLL;
	/**
	 * A single ad container reused for every article. setText(Content) re-adds it after clearing
	 * the column, and onStop empties it.
	 */
	private FrameLayout mAdFrame;
	private CharSequence mSpanned;
	/**
	 * Null when the loader has no entry for the key, as on Froyo or earlier; setTypeface(null)
	 * then falls back to the default face.
	 */
	private Typeface mTypeface = null;

	/**
	 * 多媒体
	 */
	private MediaPlayer mPlayer = null;

	
	public VerticalView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}

	private void init(Context context){
		mContext = context;
		TypefaceLoader mTFLoader = TypefaceLoader.getInstance(context);
		mTypeface = mTFLoader.getTypefaceCache().get("方正兰亭黑");
		mLL = new LinearLayout(context);
		mLL.setOrientation(LinearLayout.VERTICAL);
		mAdFrame = new FrameLayout(context);
		addView(mLL);
		setBackgroundColor(Color.rgb(255, 255, 255));
	}

	
	public VerticalView(Context context) {
		super(context);
		init(context);
	}
	
	public void onStop(){
		// Cancels each ad timer before the views are detached, so the timers do not keep firing
		// for removed ads.
		for(int i = 0;i<mAdFrame.getChildCount();i++){
			if(mAdFrame.getChildAt(i) instanceof ADView){
				ADView mAdView = (ADView)mAdFrame.getChildAt(i);
				mAdView.timer.cancel();
			}
		}
		mAdFrame.removeAllViews();
	}

	/**
	 * The player is stopped, released and cleared, so a later audio widget creates a new one.
	 */
	public void onDestroy(){
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	@Override
	public void fling(int velocityY) {
		super.fling(velocityY);
	}
	
	/**
	 * Appends one padded TextView without clearing earlier children, so repeated calls stack
	 * blocks in call order.
	 */
	public void setText(String mSrc) {
		mSpanned = Html.fromHtml(mSrc, null, this);
		int mPadding = CynerelReader.padding;
		FrameLayout mLayout = new FrameLayout(mContext);
		mLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
		TextView mtv = new TextView(mContext);

		// Falls back from NfontSize to MfontSize to the reader default, treating 0 as unset; for
		// example N=0 and M=18 gives 18.
		int NormalfontSize = GlobalSettings.getFontSize(mContext, "NfontSize");
		if(NormalfontSize == 0)
			NormalfontSize = GlobalSettings.getFontSize(mContext, "MfontSize");
		if(NormalfontSize == 0)
			NormalfontSize = (int) CynerelReader.fontSize;
		
		// This is a way to load cutsom font
		mtv.getPaint().setTextSize(NormalfontSize);
		mtv.getPaint().setTypeface(mTypeface);
		mtv.setLineSpacing(CynerelReader.spacingadd, CynerelReader.spacingmult);
		mtv.setTextColor(Color.BLACK);
		mtv.getPaint().setAntiAlias(true);
		mtv.setText(mSpanned);
		mtv.setMovementMethod(LinkMovementMethod.getInstance());
		mLayout.addView(mtv);
		mLL.addView(mLayout);
	}
	
	public void setText(Content mContent) {
		// Clearing also detaches mAdFrame. That lets it be added again below, since Android
		// rejects adding a view that still has a parent.
		mLL.removeAllViews();
		String mTitle;
		// Subjects longer than 36 characters get the separate longTitle class.
		if(mContent.subject.length() > 36)
			mTitle = "<h1 class=\"longTitle\">"+mContent.subject+"</h1>";
		else
			mTitle = "<h1>"+mContent.subject+"</h1>";
		String mAuthor = "<p class=\"author\">作者："+mContent.author+"</p>";
		String mTime = "<p class=\"update_time\">"+mContent.publish_time+"</p>";

		setText(mTitle+mTime+mAuthor);

		ImageView mIvBorder = new ImageView(mContext);
		mIvBorder.setBackgroundResource(R.drawable.border);
		mLL.addView(mIvBorder);
		mLL.addView(mAdFrame);

		// The lazy [\s\S]*? match lets a style element span lines, so its CSS is not rendered as
		// body text.
		String allContent = mContent.fulltext.replaceAll("<style[^>]*?>[\\s\\S]*?<\\/style>", "");
		setText(allContent);
		
		RelativeLayout mLayout = new RelativeLayout(mContext);
		ImageView mIv = new ImageView(mContext);
		mIv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mIv.setBackgroundResource(R.drawable.divideline);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.addView(mIv);
		mLL.addView(mLayout);

		String mContinueReading = "<p></p><li>继续阅读</li><division></division>";
		
		// A null or empty relations string still appends a blank padded paragraph to close the
		// column.
		if(mContent.content_relations != null && !mContent.content_relations.equals(""))
			setText(mContinueReading+mContent.content_relations);
		else
			setText("<p></p>");
	}
	
	public void AddAdView(View mView){
		mAdFrame.addView(mView);
	}

	
	@Override
	public Drawable getDrawableResource(int resId) {
		return mContext.getResources().getDrawable(resId);
	}

	@Override
	public View WidgetCallBack(CynerelHtmlToSpannedConverter.WidgetType Type,final String url) {
		View view = null;
		switch (Type){
		case Audio:
			CheckBox cbx = new CheckBox(mContext);
			Uri uri = Uri.parse(url);
			// Only the first audio URL on a page creates the player; widgets for later URLs
			// control that same player.
			if(mPlayer == null)
				mPlayer = MediaPlayer.create(mContext, uri);
			cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// No player when the audio could not be prepared.
					if(mPlayer == null)
						return;
					if(isChecked)
						mPlayer.start();
					else
						mPlayer.pause();
				}
			});
			view = cbx;
			break;
		case Video:
			final Button btn = new Button(mContext);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Greys the button as a visited mark, then opens a chooser of video apps
					// titled with the host's title. This requires mContext to be an Activity.
					btn.setBackgroundColor(Color.GRAY);
					Intent it = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					it.setDataAndType(uri, "video/mp4");
					mContext.startActivity(
				            Intent.createChooser(
				            		it,
				    				((Activity)mContext).getTitle()
				            ));
				}
			});
			view = btn;
			break;
		case ContinueReading:
			// Displays the url argument as its text; a click only turns it blue and shows a toast.
			final TextView mtv = new TextView(mContext);
			mtv.setText(url);
			mtv.setTextColor(Color.BLACK);
			mtv.setTextSize(40);
			mtv.setBackgroundColor(Color.GRAY);
			mtv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mtv.setTextColor(Color.BLUE);
					Toast.makeText(mContext, "继续阅读", Toast.LENGTH_LONG).show();
				}
			});
			view = mtv;
			break;
		case PageInsideAd:
			ImageView mIv = new ImageView(mContext);
			view = mIv;
			break;
		default:
			break;
		}
		return view;
	}

	@Override
	public Drawable getDrawable(String source) {
		final BorderDrawable mDrawable = new BorderDrawable(mContext);
		mDrawable.mPhotoURL = source;
		File mFile = ImageFileCache.checkFileExistence(source);
		if(!mFile.exists() && InternetHandler.isNetworkAvailable(getContext()))
			ImageFileCache.getDrawableAsync(source, new ImageFileCache.ImageCallBack() {
				@Override
				public void onComplete(String url, byte[] binaryData) {
					try {
						Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
						ImageFileCache.saveBitmap(bmp, url);
						mDrawable.mSRBitmap = new SoftReference<Bitmap>(bmp);
						mDrawable.mPhotoURL = url;
						mDrawable.invalidateSelf();
						invalidate();
					} catch (Exception e) {
					}
				}
			});
		return mDrawable;
	}

	@Override
	public String getStyleByClass(String mClassName) {
		return XingYunLocalSP.getClassMapping(mContext, mClassName);
	}

}
