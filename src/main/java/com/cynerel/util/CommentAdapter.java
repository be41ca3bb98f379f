/*
 * Supplies comment rows to a list and reuses recycled rows through a CommentHolder stored as the
 * view tag. Each bind sets the user name, the HTML-parsed comment text and the time, all in one
 * typeface taken from TypefaceLoader's cache. The comment text size is read from GlobalSettings.
 */
package com.cynerel.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynerel.model.Comment;
import com.cynerel.settings.GlobalSettings;

import cynerel.text.TextView;

import java.util.List;

import net.pririlor.infzmreader.CynerelReader;
import net.pririlor.infzmreader.R;

public class CommentAdapter extends BaseAdapter {

	public List<Comment> mComments;

	private LayoutInflater mInflater;

	/**
	 * Shared field, overwritten on each getView with the holder of the row being bound.
	 */
	private CommentHolder mViewHolder;

	private Context mContext = null;

	private Typeface mTypeface;

	public CommentAdapter(Context mContext, List<Comment> mComments)

	{
		this.mComments = mComments;

		this.mContext = mContext;

		mInflater = LayoutInflater.from(this.mContext);

		TypefaceLoader mTFLoader = TypefaceLoader.getInstance(mContext);

		// Looked up once when the adapter is built, so every row uses this same typeface.
		mTypeface = (Typeface) mTFLoader.getTypefaceCache().get("方正兰亭黑");
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an item's id changes when the list changes.
		return Long.valueOf(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Comment mComment = mComments.get(position);

		// A row is inflated and its views looked up only when there is no recycled view; otherwise
		// the holder saved in the tag gives the same views without searching again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_detail_comment, null);
			mViewHolder = new CommentHolder();
			mViewHolder.comment_content = (TextView) convertView
					.findViewById(R.id.comment_content);

			mViewHolder.user_name = (android.widget.TextView) convertView
					.findViewById(R.id.introtext);

			mViewHolder.comment_alltime = (android.widget.TextView) convertView
					.findViewById(R.id.time);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (CommentHolder) convertView.getTag();
		}
		
		mViewHolder.user_name.setText(mComment.user_name);
		mViewHolder.user_name.setTypeface(mTypeface);
		
		// Markup in the comment is rendered as styled text, with line height 1.4 times normal and
		// the size in raw pixels from the "SfontSize" setting.
		mViewHolder.comment_content.setText(Html.fromHtml(mComment.comment_content));
		mViewHolder.comment_content.setTypeface(mTypeface);
		mViewHolder.comment_content.setLineSpacing(0, 1.4f);
		mViewHolder.comment_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalSettings.getFontSize(mContext, "SfontSize"));
		
		mViewHolder.comment_alltime.setText(mComment.comment_alltime);
		mViewHolder.comment_alltime.setTypeface(mTypeface);
		// The right padding keeps the time away from the row's right edge.
		mViewHolder.comment_alltime.setPadding(0, 0, CynerelReader.padding, 0);

		return convertView;
	}

	public class CommentHolder {

		private TextView comment_content;

		private android.widget.TextView user_name;
		
		private android.widget.TextView comment_alltime;

	}
}
