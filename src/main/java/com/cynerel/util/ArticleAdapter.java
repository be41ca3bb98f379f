/*
 * Supplies article rows to a list. Each getView inflates a row and fills the subject, intro text,
 * publish time and link id from the Content at that position. If the article has media, its image
 * loads asynchronously through ImageLoader; otherwise the row shows a blue block sized from the
 * screen width. The item click handler does nothing.
 */
package com.cynerel.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerel.model.Content;

import java.util.List;

import net.pririlor.infzmreader.CynerelReader;
import net.pririlor.infzmreader.R;

public class ArticleAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	public List<Content> mContents;

	private LayoutInflater mInflater;

	/**
	 * Reassigned on every getView, so it only ever holds the views of the row built last.
	 */
	private ContentItem mCI;

	private Context mContext = null;

	// 图片加载类
	ImageLoader mImageLoader;

	public ArticleAdapter(Context mContext, List<Content> mContents)

	{
		this.mContents = mContents;

		this.mContext = mContext;

		mInflater = LayoutInflater.from(this.mContext);

		// 图片加载类初始化
		mImageLoader = ImageLoader.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		return mContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the article's id rather than from its position.
		return Long.valueOf(mContents.get(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Content mContent = mContents.get(position);

		// A new row is inflated on every call, so convertView is overwritten and the holder is
		// never stored as a tag.
		convertView = mInflater.inflate(R.layout.item_article, null);

		mCI = new ContentItem();

		mCI.short_subject = (TextView) convertView
				.findViewById(R.id.short_subject);

		mCI.introtext = (TextView) convertView.findViewById(R.id.introtext);

		mCI.publish_time = (TextView) convertView
				.findViewById(R.id.publish_time);

		mCI.mCount = (TextView) convertView.findViewById(R.id.count);

		final ImageView mWVAD = (ImageView) convertView
				.findViewById(R.id.article_image);
		
		String media = mContent.media;
		
		if(media != null && !media.equals("")){
			ImageLoader mImageLoader = ImageLoader.getInstance(mContext);
			
			// The request appends "@660x440" to the media name, and the callback sets the drawable
			// on this row's ImageView, captured as final.
			mImageLoader.getBitmap("http://images.newsreader.example/medias/"
					+ mContent.media+"@660x440", new ImageLoader.ImageCallBack() {
				@Override
				public void onComplete(String url, Drawable drawable) {
					mWVAD.setImageDrawable(drawable);
				}
			});
		}
		
		else{
			// Without media, the image slot becomes a blue block whose height is
			// CynerelReader.width divided by 1.5; for example a width of 720 gives 480 px.
			mWVAD.setBackgroundColor(Color.BLUE);
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (CynerelReader.width/1.5));
			mWVAD.setLayoutParams(mParams);
		}

		mCI.short_subject.setText(mContent.short_subject);

		mCI.introtext.setText(mContent.introtext);

		mCI.publish_time.setText(mContent.publish_time);

		mCI.mCount.setText(mContent.link_id);

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public class ContentItem {

		private TextView short_subject;

		private TextView introtext;

		private TextView mCount;

		private TextView publish_time;

	}
}
