/*
 * Builds a list dialog of rows with an icon and text. addItem turns a string or resource id and an
 * icon id into an item held by a shared adapter, createMenu wraps that adapter in an AlertDialog,
 * and a tap hands the item's action tag to the registered listener. Selected items get a trailing
 * space and check mark, which getView also uses to draw the row bold. The dialog's cancel is
 * routed back to this object, which dismisses it.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	private IconMenuAdapter menuAdapter;

	private Context parentActivity;

	/**
	 * Counts addItem calls, so it matches the adapter's count because both overloads go through
	 * the adapter.
	 */
	private int itemCount;

	private IconContextMenuOnClickListener clickHandler;

	public IconContextMenu(Context activity) {
		itemCount = 0;
		menuAdapter = null;
		parentActivity = null;
		clickHandler = null;

		parentActivity = activity;
		menuAdapter = new IconMenuAdapter(parentActivity);
	}

	/**
	 * With select set, the text gets a trailing space and check mark.
	 */
	public void addItem(int stringId, int iconId, int actionTag, boolean select) {
		final Resources lResources = parentActivity.getResources();
		this.menuAdapter.addItem(new IconContextMenuItem(lResources, stringId, iconId, actionTag, select));
		itemCount++;
	}

	/**
	 * Items added by title are never marked as selected.
	 */
	public void addItem(String title, int iconId, int actionTag) {
		final Resources lResources = parentActivity.getResources();
		this.menuAdapter.addItem(new IconContextMenuItem(lResources, title, iconId, actionTag, false));
		itemCount++;
	}

	public int size() {
		return itemCount;
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public Dialog createMenu(String menuName, int iconId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		if (menuName != null && menuName.length() > 0)
			builder.setTitle(menuName);
		if (iconId != 0)
			builder.setIcon(iconId);

		// The position is mapped to the item, and its action tag, not the position, goes to the
		// listener; with no listener nothing is forwarded.
		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				IconContextMenuItem menuItem = (IconContextMenuItem)menuAdapter.getItem(item); 
				if (clickHandler != null)
					clickHandler.onClick(menuItem.actionTag);
			}
		});

		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		// Registering this object lets onCancel dismiss the dialog.
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);

		return dialog;
	}

	public interface IconContextMenuOnClickListener {
		public void onClick(int menuId);
	}

	protected class IconMenuAdapter extends BaseAdapter {

		private ArrayList<IconContextMenuItem> mItems;
		private Context c;

		public IconMenuAdapter(Context context) {
			super();
			c = null;
			mItems = new ArrayList<IconContextMenuItem>();
			c = context;
		}

		public void addItem(IconContextMenuItem item) { 
			mItems.add(item);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the action tag, so two items with the same tag share an id.
			IconContextMenuItem item = (IconContextMenuItem)getItem(position);
			return item.actionTag;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconContextMenuItem item = (IconContextMenuItem)getItem(position);
			final Resources lResources = parentActivity.getResources();
			// set the view contents
			View view;
			// A new TextView is built only when nothing is recycled; a reused view keeps its
			// layout and gets new content below.
			if (convertView == null) {
				TextView textView = new TextView(c);
				textView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 
						AbsListView.LayoutParams.WRAP_CONTENT));
				// Padding of 5 dp is turned into pixels by toPixel; at density 2 this is 10 px.
				textView.setPadding(
						(int)toPixel(lResources, 5),
						(int)toPixel(lResources, 5),
						(int)toPixel(lResources, 5),
						(int)toPixel(lResources, 5)
						);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setTextSize(18);
				textView.setCompoundDrawablePadding((int)toPixel(lResources, 14));
				view = textView;
			}
			else {
				view = (TextView) convertView;
			}
			view.setTag(item);
			((TextView) view).setText(item.text);
			((TextView) view).setTypeface(item.text.toString().contains(" " + "\u2713") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);

			return view;
		}

		private float toPixel(Resources lResources, int dimension) {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, lResources.getDisplayMetrics());
		}
	}

	protected class IconContextMenuItem {

		public final CharSequence text;
		public Drawable image;
		public final int actionTag;

		public IconContextMenuItem(Resources resources, int textId, int imageId, int tag, boolean select) {
			if (select)
				text = resources.getString(textId) + " " + "\u2713";
			else
				text = resources.getString(textId);  
			// An icon id of -1 means the row has no icon.
			if (imageId != -1) {
				image =  resources.getDrawable(imageId);
				// Icons wider than 96 px are scaled to 96 by 96 without keeping the aspect ratio,
				// so 192 by 128 becomes 96 by 96.
				if (image.getIntrinsicWidth() > 96) {
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), 
							96, 
							96,
							true);
					image = new BitmapDrawable(resources, scaledBitmap);
				}
			}
			else
				image = null;

			actionTag = tag;
		}

		public IconContextMenuItem(Resources resources, String title, int imageId, int tag, boolean select) {
			if (select)
				text = title + " " + "\u2713";
			else
				text = title;
			if (imageId != -1) {
				image =  resources.getDrawable(imageId);
				if (image.getIntrinsicWidth() > 96) {
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), 
							96, 
							96,
							true);
					image = new BitmapDrawable(resources, scaledBitmap);
				}
			}
			else
				image = null;

			actionTag = tag;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Any failure while dismissing is swallowed.
		try {
			dialog.dismiss();
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}
}
