/*
 * Binds Video entities to rows inflated from item_video, each showing a thumbnail in a CImageView
 * and the video title. Rows are recycled: a new one is inflated only when convertView is null, and
 * its ViewHolder travels in the view's tag.
 */
package com.quasara.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasara.android.R;
import com.quasara.android.data.entities.Video;
import com.quasara.android.views.CImageView;

import java.util.ArrayList;

public class MoviesAdapter extends ArrayAdapter<Video> {

	/**
	 * Looks up the thumbnail and title views on first request and caches them. A view that cannot
	 * be found stays null and is searched for again.
	 */
	private class ViewHolder {

		private LinearLayout mRow;
		private CImageView mThumbView = null;
		private TextView mTitleView = null;

		/**
		 * Takes a LinearLayout, so the root of item_video must be one; the cast in getView throws
		 * ClassCastException otherwise.
		 */
		public ViewHolder(LinearLayout row) {
			mRow = row;
		}

		public CImageView getThumbView() {
			if (null == mThumbView) {
				mThumbView = (CImageView) mRow.findViewById(R.id.thumb);
			}
			return mThumbView;
		}

		public TextView getTitleView() {
			if (null == mTitleView) {
				mTitleView = (TextView) mRow.findViewById(R.id.title);
			}
			return mTitleView;
		}
	}

	public MoviesAdapter(Context context, ArrayList<Video> objects) {
		// Resource 0 goes to ArrayAdapter, but rows never use it, because getView inflates
		// item_video itself.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_video, null);
			ViewHolder holder = new ViewHolder((LinearLayout) convertView);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		Video rowData = getItem(position);
		CImageView thumb = holder.getThumbView();
		
		// -------------- Set image in layout -------------- //
		thumb.setImageDrawable(rowData.getThumbUrl());
		TextView title = holder.getTitleView();
		title.setText(rowData.getTitle());

		return convertView;
	}
}
