/*
 * A TextView that applies a custom typeface named in layout XML through the CustomTypeface
 * styleable's typeface attribute. Both constructors pass the attributes to the nested helper,
 * which reads the font name, loads the font from the app assets and sets it on the view. Loaded
 * typefaces are cached by name behind soft references, so they can be reclaimed under memory
 * pressure and are reloaded on the next request.
 */
package com.quasara.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quasara.android.R;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class CTextView extends TextView {

	public CTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypefaceUtil.setFont(this, context, attrs,
				R.styleable.CustomTypeface, R.styleable.CustomTypeface_typeface);
	}

	public CTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypefaceUtil.setFont(this, context, attrs,
				R.styleable.CustomTypeface, R.styleable.CustomTypeface_typeface);
	}

	private static final class TypefaceUtil {

		/**
		 * Shared by every instance and guarded by synchronizing on the table itself in getFont.
		 */
		private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();

		private static void setFont(View view, Context context,
				AttributeSet attrs, int[] attributeSet, int fontId) {
			TypedArray a = context.obtainStyledAttributes(attrs, attributeSet);
			String customFont = a.getString(fontId);
			setFont(view, context, customFont);
			// The TypedArray is recycled only after the name has been read from it.
			a.recycle();
		}

		private static boolean setFont(View textViewOrButton, Context ctx,
				String asset) {
			boolean isSet = false;
			// A null or empty name leaves the view's default typeface untouched and returns false.
			if (!TextUtils.isEmpty(asset)) {
				try {
					Typeface tf = getFont(ctx, asset);
					if (textViewOrButton instanceof TextView) {
						((TextView) textViewOrButton).setTypeface(tf);
					} else {
						((Button) textViewOrButton).setTypeface(tf);
					}
					// Set only when loading and applying succeeded. Any exception, such as a
					// missing asset, is swallowed and the result stays false.
					isSet = true;
				} catch (Exception e) {
				}
			}
			return isSet;
		}

		private static Typeface getFont(Context context, String name) {
			synchronized (fontCache) {
				Typeface tf = null;
				// Both the entry and its referent are checked, since a soft reference can be
				// cleared while its entry remains.
				if (fontCache.get(name) != null
						&& fontCache.get(name).get() != null) {
					SoftReference<Typeface> ref = fontCache.get(name);
					tf = ref.get();
				} else {
					// The name is appended to a fixed fonts folder path, so "X.ttf" loads that
					// folder's "X.ttf". The new font replaces any cleared entry.
					tf = Typeface.createFromAsset(context.getAssets(),
							"fonts/Roboto_Hinted_20120823/" + name);
					fontCache.put(name, new SoftReference<Typeface>(tf));
				}
				return tf;
			}
		}
	}
}
