/*
 * Backs the side panel list with two parallel static arrays. Row i shows LABELS[i], getItem(i)
 * returns URIS[i] for the caller to act on, and the position is also the item id.
 */
package com.quasara.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasara.android.activities.PreferencesActivity;
import com.quasara.android.fragments.AuthorListFragment;
import com.quasara.android.fragments.CategoryListFragment;
import com.quasara.android.fragments.FavoriteListFragment;
import com.quasara.android.fragments.MainListFragment;
import com.quasara.android.fragments.SecundaryListFragment;

/**
 * The side panel's entries: a label row each, and the Uri MainActivity acts on.
 */
public class ActionsAdapter extends BaseAdapter {

	private static final String[] LABELS = { "Artigos", "Favoritos", "Categorias", "Editores",
			"Importadas", "Preferências", "Partilhar aplicação", "Comentar aplicação",
			"Quasara.com", "Sobre", "Tutorial" };

	private static final Uri[] URIS = { MainListFragment.MAIN_LIST_URI,
			FavoriteListFragment.FAVORITE_LIST_URI, CategoryListFragment.CATEGORY_LIST_URI,
			AuthorListFragment.AUTHOR_LIST_URI, SecundaryListFragment.SECUNDARY_LIST_URI,
			PreferencesActivity.PREFERENCES_URI, Uri.parse("quasara://share"),
			Uri.parse("quasara://comment"), Uri.parse("quasara://quasara"),
			Uri.parse("quasara://about"), Uri.parse("quasara://tutorial") };

	private final LayoutInflater mInflater;

	public ActionsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return URIS.length;
	}

	@Override
	public Uri getItem(int position) {
		return URIS[position];
	}

	@Override
	public long getItemId(int position) {
		// The list is fixed, so a position is a stable id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when there is no recycled row; the root of simple_list_item_1 is a
			// TextView, which is why the cast below holds for recycled rows too.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(LABELS[position]);
		return convertView;
	}
}
