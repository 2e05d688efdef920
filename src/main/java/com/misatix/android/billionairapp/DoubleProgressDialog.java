package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog with two bars, e.g. the current file and the whole transfer. The first bar runs
 * indeterminate while its maximum is 0; the second shows only while its maximum is above 0. The
 * message sits above the bars, so it can be set before or after show().
 */
class DoubleProgressDialog extends AlertDialog {
	private final TextView mMessageView;
	private final ProgressBar mProgressBar;
	private final ProgressBar mSecondaryProgressBar;

	public DoubleProgressDialog(Context context, int themeResId) {
		super(context, themeResId);
		Context themedContext = getContext();
		int padding = (int) (16 * themedContext.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(themedContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		mMessageView = new TextView(themedContext);
		mMessageView.setVisibility(View.GONE);
		layout.addView(mMessageView);

		mProgressBar = new ProgressBar(themedContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setIndeterminate(true);
		layout.addView(mProgressBar);

		mSecondaryProgressBar = new ProgressBar(themedContext, null, android.R.attr.progressBarStyleHorizontal);
		mSecondaryProgressBar.setVisibility(View.GONE);
		layout.addView(mSecondaryProgressBar);

		setView(layout);
	}

	@Override
	public void setMessage(CharSequence message) {
		mMessageView.setText(message);
		mMessageView.setVisibility(View.VISIBLE);
	}

	public void setMax(int max) {
		mProgressBar.setMax(max);
		mProgressBar.setIndeterminate(max == 0);
	}

	public int getMax() {
		return mProgressBar.getMax();
	}

	public boolean isIndeterminate() {
		return mProgressBar.isIndeterminate();
	}

	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}

	public void setSecondaryMax(int max) {
		mSecondaryProgressBar.setMax(max);
		mSecondaryProgressBar.setVisibility(max > 0 ? View.VISIBLE : View.GONE);
	}

	public int getSecondaryMax() {
		return mSecondaryProgressBar.getMax();
	}

	public void setSecondaryProgress(int progress) {
		mSecondaryProgressBar.setProgress(progress);
	}
}
