/*
 * Binds Category entities to rows inflated from category_item_list, each showing the title and two
 * post counts read from getPostCountOnline and getPostCountOffline. A new row is inflated only
 * when no convertView is given. Its ViewHolder is stored in the view's tag and reused on later
 * binds of that view.
 */
package com.quasara.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quasara.android.R;
import com.quasara.android.data.entities.Category;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category> {

	/**
	 * Finds each child view on the first call to its getter and keeps it. A view missing from the
	 * layout remains null and is looked up again each time.
	 */
	private class ViewHolder {

		private View mRow;
		private TextView mTitle = null;
		private TextView mOnline = null;
		private TextView mOffline = null;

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

		public TextView getOffline() {
			if (null == mOffline) {
				mOffline = (TextView) mRow.findViewById(R.id.tv_item_offline);
			}
			return mOffline;
		}
	}

	public CategoryListAdapter(Context context, List<Category> objects) {
		// Passing 0 as the resource works for rows because getView inflates its own layout and
		// never relies on the base class for one.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category rowData = getItem(position);
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.category_item_list, null);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}

		// The cast relies on every row passed back as convertView having been built above with a
		// ViewHolder tag.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		TextView title = holder.getTitle();
		TextView online = holder.getOnline();
		TextView offline = holder.getOffline();

		title.setText(rowData.getTitle());
		// Each count is set only when its target view exists in the layout, so a row that lacks
		// one of them is still bound.
		if(offline!=null)offline.setText(rowData.getPostCountOnline()+" Artigo(s) online");
		if(online!=null)online.setText(rowData.getPostCountOffline()+" Artigo(s) guardadas");

		return convertView;
	}
}
