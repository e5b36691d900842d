/*
 * Binds a list of Author entities to rows inflated from author_item_list, each showing the
 * author's name and a count of saved posts. getView reuses a recycled row when the list supplies
 * one and keeps a ViewHolder in the row's tag, so the child views are looked up once per row
 * instead of on every bind.
 */
package com.quasara.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quasara.android.R;
import com.quasara.android.data.entities.Author;

import java.util.List;

public class AuthorListAdapter extends ArrayAdapter<Author> {

	/**
	 * Each getter searches the row on first use and caches the result. A view the layout lacks
	 * stays null, so it is searched for again on the next call.
	 */
	private class ViewHolder {

		private View mRow;
		private TextView mTitle = null;
		private TextView mOnline = null;

		public ViewHolder(View row) {
			mRow = row;
		}

		public TextView getTitle() {
			if (null == mTitle) {
				mTitle = (TextView) mRow.findViewById(R.id.tv_item_title);
			}
			return mTitle;
		}

		public TextView getOnline() {
			if (null == mOnline) {
				mOnline = (TextView) mRow.findViewById(R.id.tv_item_online);
			}
			return mOnline;
		}
	}

	public AuthorListAdapter(Context context, List<Author> objects) {
		// Resource 0 is never inflated for rows, because getView inflates author_item_list itself.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Author rowData = getItem(position);
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.author_item_list, null);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		TextView title = holder.getTitle();
		TextView online = holder.getOnline();
		title.setText(rowData.getName());
		// The count is written only when the inflated layout contains tv_item_online, so a layout
		// without it still binds.
		if(online!=null)online.setText(rowData.getPostCountOffline()+" Artigo(s) guardadas");

		return convertView;
	}
}
