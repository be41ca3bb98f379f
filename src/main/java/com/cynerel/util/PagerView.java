/*
 * Renders HTML as a paged, swipeable reader. setText parses the markup into spanned text through
 * Html.fromHtml, passing itself as the EngineHelper that supplies images and embedded widgets.
 * Paging then measures the text with a StaticLayout and cuts it into padded page frames, and
 * BuildPage turns those frames into the pager's views. In portrait each page is one pager item; in
 * landscape two consecutive pages share an item side by side. mSpanned, mTypeface and mViews are
 * shared state, so setText must run before insertPageView or the adapter is used, and one
 * MediaPlayer serves every audio widget until onDestroy frees it.
 */
package com.cynerel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cynerel.text.Html;
import cynerel.text.CynerelHtmlToSpannedConverter;
import cynerel.text.Layout;
import cynerel.text.StaticLayout;
import cynerel.text.TextView;
import cynerel.text.method.LinkMovementMethod;
import cynerel.text.style.UnBreakSpan;
import cynerel.text.util.EngineHelper;
import cynerel.text.util.TypefaceLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.pririlor.infzmreader.CynerelReader;

public class PagerView extends ViewPager implements EngineHelper {
	static final String TAG = "PagerView";
	protected Context mContext;
	protected ArrayList<View> mViews;
	private CharSequence mSpanned;
	protected Typeface mTypeface = null;
	private MediaPlayer mPlayer = null;

	public PagerView(Context context) {
		super(context);
		init(context);
	}

	public PagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The three touch overrides only log each event and keep the standard ViewPager handling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.d(TAG, "dispatchTouchEvent");
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.d(TAG, "onInterceptTouchEvent");
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d(TAG, "onTouchEvent");
		return super.onTouchEvent(ev);
	}

	/**
	 * Order matters here: Paging reads mSpanned, BuildPage fills mViews from its result, and the
	 * adapter created last reads mViews for its count and items.
	 */
	public void setText(String mSrc) {
		this.mSpanned = Html.fromHtml(mSrc, null, this);
		BuildPage(Paging());
		this.setAdapter(new ViewPagerAdapter());
		this.setBackgroundColor(Color.WHITE);
	}

	public void init(Context context) {
		this.mContext = context;
		TypefaceLoader mTFLoader = TypefaceLoader.getInstance(context);
		// The typeface cached under this key is used both for measuring in Paging and for drawing
		// in BuildFrame, so line breaks agree between the two.
		mTypeface = (Typeface) mTFLoader.getTypefaceCache().get("方正兰亭黑");
	}

	/**
	 * Stops and releases the shared audio player and clears the field, so a later audio widget
	 * would create a fresh one.
	 */
	public void onDestroy() {
		// 没有音频控件时播放器未创建
		if (this.mPlayer == null) {
			return;
		}
		this.mPlayer.stop();
		this.mPlayer.release();
		this.mPlayer = null;
	}

	/**
	 * 根据屏幕方向构建页面
	 * 
	 * @param mSrcPage
	 *            按页面等高拆分的
	 */
	private void BuildPage(ArrayList<View> mSrcPage) {
		// Any orientation value other than portrait or landscape leaves mViews as it was.
		switch (this.mContext.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			this.mViews = mSrcPage;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			mViews = new ArrayList<View>();
			// Pairs consecutive pages: five pages give three items, holding pages (0,1), (2,3) and
			// (4).
			int len = mSrcPage.size();
			// 合并页面; an odd last page stands alone
			for (int i = 0; i < len; i = i + 2) {
				LinearLayout mLayout = new LinearLayout(mContext);
				mLayout.setOrientation(LinearLayout.HORIZONTAL);
				mLayout.addView(mSrcPage.get(i));
				if (i + 1 < len)
					mLayout.addView(mSrcPage.get(i + 1));
				mViews.add(mLayout);
			}
			break;
		}
	}

	private FrameLayout BuildFrame(CharSequence mSpanned) {
		final int Padding = CynerelReader.padding;
		FrameLayout mLayout = new FrameLayout(this.mContext);
		// Weight 1 lets two frames split a landscape row equally.
		mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		mLayout.setPadding(Padding, Padding, Padding, Padding);
		TextView mtv = new TextView(mContext);
		// Text size, typeface, spacing and padding here must match the TextPaint and width used in
		// Paging, or a page cut there would not fit its frame.
		mtv.getPaint().setTextSize(CynerelReader.fontSize);
		mtv.getPaint().setTypeface(mTypeface);
		mtv.setLineSpacing(CynerelReader.spacingadd,
				CynerelReader.spacingmult);
		mtv.setTextColor(Color.BLACK);
		mtv.getPaint().setAntiAlias(true);
		mtv.setText(mSpanned);
		// Makes link spans inside the page clickable.
		mtv.setMovementMethod(LinkMovementMethod.getInstance());
		mLayout.addView(mtv);
		return mLayout;
	}

	/**
	 * 分页
	 * 
	 * @return
	 */
	public ArrayList<View> Paging() {
		// 每页可用的高度
		int baseHeight = CynerelReader.height
				- CynerelReader.adjustHeight;
		// anotherHeight is the space left on the overflow page anotherPage, which later becomes
		// the next page.
		int anotherHeight = baseHeight;
		// 用于计算分页的画笔
		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setTypeface(this.mTypeface);
		mTextPaint.setTextSize(CynerelReader.fontSize);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setAntiAlias(true);
		// 第一次创建StaticLayout对象，用于断行，确保断行处理时不破坏span
		StaticLayout mLayout = new StaticLayout(mSpanned, mTextPaint,
				CynerelReader.width - CynerelReader.padding * 2,
				Layout.Alignment.ALIGN_NORMAL,
				CynerelReader.spacingmult, CynerelReader.spacingadd, true);
		// 得到分页后的集合对象
		ArrayList<View> mSrcPage = new ArrayList<View>();
		SpannableStringBuilder onePage = new SpannableStringBuilder();
		SpannableStringBuilder anotherPage = new SpannableStringBuilder();
		int lineHeight, nowFitLine = 0;
		// Only builder-typed text is paged; anything else yields an empty list.
		if (!(mSpanned instanceof SpannableStringBuilder)) {
			return mSrcPage;
		}
		SpannableStringBuilder text = (SpannableStringBuilder) mSpanned;
		// mLineBreak[i] is true where a break after line i would split an UnBreakSpan.
		boolean[] mLineBreak = UnBreakLine(text, mLayout);
		int lineCount = mLayout.getLineCount();
		for (int i = 0; i < lineCount; i++) {
			// 判断哪些行断开后不能分页
			if (mLineBreak[i]) {
				continue;
			}
			// Height of the block from nowFitLine, the first line not yet placed, through line i;
			// skipped lines make this block span several lines.
			lineHeight = mLayout.getLineBottom(i) - mLayout.getLineTop(nowFitLine);
			if (baseHeight > lineHeight) {
				baseHeight -= lineHeight;
				setSpans(onePage,
						(SpannableStringBuilder) text.subSequence(
								mLayout.getLineStart(nowFitLine),
								mLayout.getLineEnd(i)));
			} else if (baseHeight < (mLayout.getLineBottom(i + 1) - mLayout
					.getLineTop(i + 1))) {
				// 当前页已放不下，输出当前页后重新处理本行
				mSrcPage.add(BuildFrame(onePage));
				// The overflow content carries over as the start of the new page, together with
				// the height it has already used.
				onePage = anotherPage;
				baseHeight = anotherHeight;
				anotherPage = new SpannableStringBuilder();
				anotherHeight = CynerelReader.height
						- CynerelReader.adjustHeight;
				// Stepping back one line, with nowFitLine kept, makes the loop re-measure the same
				// block from its first line against the fresh page height.
				i--;
				continue;
			} else {
				anotherHeight -= lineHeight;
				setSpans(anotherPage,
						(SpannableStringBuilder) text.subSequence(
								mLayout.getLineStart(nowFitLine),
								mLayout.getLineEnd(i)));
			}
			// The next block starts right after line i.
			nowFitLine = i + 1;
		}
		// The last page is always added, even when empty; a non-empty overflow page follows it.
		mSrcPage.add(BuildFrame(onePage));
		if (anotherPage.length() > 0)
			mSrcPage.add(BuildFrame(anotherPage));
		return mSrcPage;
	}

	/**
	 * 插入页面视图
	 * 
	 * @param mView
	 * @param position
	 */
	public void insertPageView(View mView, int position) {
		// Weight 1 so the inserted view shares a landscape row the same way a page frame does.
		mView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		int len = this.mViews.size();
		// Position is clamped into 0..size: with four views, 9 inserts at the end and -2 at the
		// front.
		if (position > len) {
			this.mViews.add(len, mView);
		} else if (position <= 0) {
			this.mViews.add(0, mView);
		} else {
			this.mViews.add(position, mView);
		}
		switch (this.mContext.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// In landscape the insertion into mViews is replaced: the text is paged again, the
			// view goes among single pages at the clamped position, and the pairs are rebuilt, so
			// position counts single pages here.
			ArrayList<View> mSrcViews = Paging();
			mSrcViews.add(Math.min(Math.max(position, 0), mSrcViews.size()), mView);
			BuildPage(mSrcViews);
			break;
		}
		// The adapter is only set by setText, so setText must have run first.
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * 设定不允许断行的范围
	 * 
	 * @param text
	 * @param mLayout
	 * @return
	 */
	private boolean[] UnBreakLine(SpannableStringBuilder text,
			StaticLayout mLayout) {
		boolean[] mLineBreak = new boolean[mLayout.getLineCount()];
		UnBreakSpan[] mObjects = text.getSpans(0, text.length(),
				UnBreakSpan.class);
		for (UnBreakSpan mObject : mObjects) {
			int start = text.getSpanStart(mObject);
			int end = text.getSpanEnd(mObject);
			// 得到当前span占用哪些行
			int lineStart = mLayout.getLineForOffset(start);
			int lineEnd = mLayout.getLineForOffset(end);
			for (int i = lineStart; i < lineEnd; i++) {
				mLineBreak[i] = true;
			}
		}
		return mLineBreak;
	}

	/**
	 * @param src
	 *            需要设定的span对象
	 * @param dst
	 *            被拷贝的span对象
	 */
	private void setSpans(SpannableStringBuilder src, SpannableStringBuilder dst) {
		// src is the builder being extended and dst the chunk appended to it; len is where the
		// chunk begins in src.
		int len = src.length();
		src.append(dst);
		Object[] os;
		os = dst.getSpans(0, dst.length(), CharacterStyle.class);
		// For each character span of the chunk that src reports a start for, the end is reset to
		// len plus its end in the chunk, with exclusive flags and the start src reports; a span
		// ending at 4 in a chunk appended at 10 ends at 14.
		for (Object object : os) {
			int st = src.getSpanStart(object);
			if (st != -1) {
				int et = dst.getSpanEnd(object);
				src.setSpan(object, st, len + et,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// Paragraph spans get the same treatment.
		os = dst.getSpans(0, dst.length(), ParagraphStyle.class);
		for (Object object : os) {
			int st = src.getSpanStart(object);
			if (st != -1) {
				int et = dst.getSpanEnd(object);
				src.setSpan(object, st, len + et,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	@Override
	public View WidgetCallBack(CynerelHtmlToSpannedConverter.WidgetType mType, final String url) {
		// Builds the view for a widget the HTML converter meets; any other type gives null.
		View view = null;
		switch (mType) {
		case Video:
			final Button btn = new Button(mContext);
			view = btn;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btn.setBackgroundColor(Color.GRAY);
					Intent it = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					it.setDataAndType(uri, "video/mp4");
					// The chooser title casts mContext to Activity, so this path needs an Activity
					// context.
					mContext.startActivity(Intent.createChooser(it,
							((Activity) mContext).getTitle()));
				}
			});
			break;
		case Audio:
			CheckBox cbx = new CheckBox(mContext);
			// TODO url检查
			Uri uri = Uri.parse(url);
			// Only the first audio widget creates the player, from its own URL; every later audio
			// checkbox starts and pauses that same player.
			if (this.mPlayer == null) {
				this.mPlayer = MediaPlayer.create(mContext, uri);
			}
			cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// 音频无法准备时播放器为空
					if (mPlayer == null) {
						return;
					}
					if (isChecked) {
						mPlayer.start();
					} else {
						mPlayer.pause();
					}
				}
			});
			view = cbx;
			break;
		case PageInsideAd:
			ImageView mIv = new ImageView(mContext);
			mIv.setBackgroundColor(Color.GRAY);
			view = mIv;
			break;
		case ContinueReading:
			final TextView mtv = new TextView(mContext);
			// Shows the url argument as the widget's text.
			mtv.setText(url);
			mtv.setTextColor(Color.BLACK);
			mtv.setTextSize(40);
			mtv.setBackgroundColor(Color.GRAY);
			mtv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mtv.setTextColor(Color.BLUE);
					Toast.makeText(mContext,"继续阅读", Toast.LENGTH_LONG).show();
				}
			});
			view = mtv;
			break;
		default:
			view = null;
		}
		return view;
	}

	/**
	 * Pager adapter over mViews; each view object serves as its own page key, which
	 * isViewFromObject checks by identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViews.get(position));
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	};

	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable;
		if (source.startsWith("file://")) {
			WeakReference<Bitmap> sr = null;
			Bitmap bmp = null;
			try {
				bmp = BitmapFactory.decodeFile(source.replace("file://", ""));
				sr = new WeakReference<Bitmap>(bmp);
			} catch (OutOfMemoryError e) {

			}
			// If decoding failed or ran out of memory, the result is a null drawable.
			if (sr != null) {
				bmp = sr.get();
			}
			if (bmp != null) {
				drawable = new BitmapDrawable(bmp);
			} else {
				drawable = null;
			}
		} else {
			drawable = new BorderDrawable(mContext);
		}
		return drawable;
	}

	@Override
	public String getStyleByClass(String mClassName) {
		// No class-based styles are supplied.
		return null;
	}

	@Override
	public Drawable getDrawableResource(int id) {
		return mContext.getResources().getDrawable(id);
	}
}
