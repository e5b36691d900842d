/*
 * Shows Post entities as post_list_item rows with title, author, date, a comment-count phrase,
 * excerpt and thumbnail. Rows are recycled through a ViewHolder kept in each view's tag. The
 * thumbnail comes from a cached file when one decodes. Otherwise the ic_empty placeholder is
 * shown, followed, when connected and a thumb URL exists, by a download through the adapter's
 * single DrawableUtil into the same ImageView. The constructor sets that downloader's mode before
 * any row is bound.
 */
package com.quasara.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.dao.DownloadImageDao;
import com.quasara.android.data.entities.Post;
import com.quasara.android.util.DrawableUtil;
import com.quasara.android.util.NetUtil;
import com.quasara.android.util.StorageUtil;

import java.io.File;
import java.util.List;

public class FavoriteListAdapter extends ArrayAdapter<Post> {
	/**
	 * One downloader is shared by every row of this adapter, so all downloads use the mode set in
	 * the constructor.
	 */
	private final DrawableUtil imageDownloader = new DrawableUtil();

	/**
	 * Holds a row and caches its child views. Each getter does a findViewById only until it gets a
	 * non-null result.
	 */
	private class ViewHolder {

		private View mRow;
		private ImageView mImage = null;
		private TextView mTitle = null;
		private TextView mDate = null;
		private TextView mAuthor = null;
		private TextView mComments = null;
		private TextView mDescription = null;

		public ViewHolder(View row) {
			mRow = row;
		}

		public ImageView getImage() {
			if (null == mImage) {
				mImage = (ImageView) mRow.findViewById(R.id.iv_item_image);
			}
			return mImage;
		}

		public TextView getTitle() {
			if (null == mTitle) {
				mTitle = (TextView) mRow.findViewById(R.id.tv_item_title);
			}
			return mTitle;
		}

		public TextView getDate() {
			if (null == mDate) {
				mDate = (TextView) mRow.findViewById(R.id.tv_item_date);
			}
			return mDate;
		}

		public TextView getAuthor() {
			if (null == mAuthor) {
				mAuthor = (TextView) mRow.findViewById(R.id.tv_item_author);
			}
			return mAuthor;
		}

		public TextView getComments() {
			if (null == mComments) {
				mComments = (TextView) mRow.findViewById(R.id.tv_item_comments);
			}
			return mComments;
		}

		public TextView getDescription() {
			if (null == mDescription) {
				mDescription = (TextView) mRow
						.findViewById(R.id.tv_item_description);
			}
			return mDescription;
		}
	}

	public FavoriteListAdapter(Context context, List<Post> objects) {
		super(context, 0, objects);
		imageDownloader.setMode(DrawableUtil.Mode.CORRECT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Post rowData = getItem(position);
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.post_list_item, null);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}

		// Rows reaching this point were either just inflated or built earlier with a ViewHolder
		// tag, which is what makes this cast hold.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		ImageView image = holder.getImage();
		TextView title = holder.getTitle();
		TextView date = holder.getDate();
		TextView author = holder.getAuthor();
		TextView comments = holder.getComments();
		TextView description = holder.getDescription();

		title.setText(rowData.getTitle());
		if (author != null)
			author.setText(rowData.getAuthor());
		if (date != null)
			date.setText(rowData.getDate());
		// A count of 0 gives the "none" phrase and 1 gives the singular. Any larger count gives
		// the number plus the plural; for example, 5 becomes "5 comentários".
		if (rowData.getComments() == 0)
			comments.setText("Sem comentários");
		else if (rowData.getComments() == 1)
			comments.setText("1 comentário");
		else if (rowData.getComments() > 1)
			comments.setText(rowData.getComments() + " comentários");
		description.setText(rowData.getExcerpt());

		// load cached image if possible
		String filename = StorageUtil.getImageFilePath(rowData.getThumb(),
				rowData.getSlug());
		// Subsampling cuts each row's memory. BitmapFactory rounds a sample size down to a power
		// of two, so 3 acts as 2 and a 600x400 file decodes to 300x200.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 3;
		Bitmap bitmap = null;
		File file = new File(filename);
		if (file != null && file.exists() && file.isFile()) {
			bitmap = BitmapFactory
					.decodeFile(filename, options);
		}
		// The bitmap stays null when no cached file exists or decodeFile cannot decode it, and the
		// placeholder or download path then runs.
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			if (NetUtil.isConnected(getContext())) {
				// The preference only decides whether a DownloadImageDao is constructed. Both
				// branches show the placeholder and make the same downloader call.
				if (QuasaraPreferences.getInstance(getContext())
						.downloadImages()) {
					// Get in background
					new DownloadImageDao(rowData.getThumb(), rowData.getSlug(),
							image, getContext().getResources().getDrawable(R.drawable.ic_empty));

					// Show default
					image.setImageDrawable(getContext().getResources()
							.getDrawable(R.drawable.ic_empty));

					// The placeholder is set first so a recycled row doesn't keep the previous
					// post's image while the download runs. The download starts only for a
					// non-null, non-empty thumb URL.
					if (rowData.getThumb() != null
							&& rowData.getThumb().length() > 0) {
						imageDownloader.download(getContext().getResources()
								.getDrawable(R.drawable.ic_empty),
								rowData.getThumb(), image);
					} else {
						image.setImageDrawable(getContext().getResources()
								.getDrawable(R.drawable.ic_empty));
					}
				} else {
					image.setImageDrawable(getContext().getResources()
							.getDrawable(R.drawable.ic_empty));

					if (rowData.getThumb() != null
							&& rowData.getThumb().length() > 0) {
						imageDownloader.download(getContext().getResources()
								.getDrawable(R.drawable.ic_empty),
								rowData.getThumb(), image);
					} else {
						image.setImageDrawable(getContext().getResources()
								.getDrawable(R.drawable.ic_empty));
					}
				}
			} else {
				// With no cached file and no connection, the row gets only the placeholder and no
				// download is tried.
				image.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.ic_empty));
			}
		}
		return convertView;
	}
}
