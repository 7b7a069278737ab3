/*
 * Stand-in for the lapism SearchView, which no registry serves. A plain working search box: a
 * navigation icon and a text field, hidden until opened, with the listeners the app uses.
 * The field has the id android.R.id.edit and the icon android.R.id.icon.
 */
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends FrameLayout {
	private final ImageView navigation;
	private final EditText editText;
	private boolean searchOpen;
	private OnQueryTextListener onQueryTextListener;
	private OnOpenCloseListener onOpenCloseListener;
	private OnMenuClickListener onMenuClickListener;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(Color.WHITE);
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		navigation = new ImageView(context);
		navigation.setId(android.R.id.icon);
		navigation.setScaleType(ImageView.ScaleType.CENTER);
		bar.addView(navigation, new LinearLayout.LayoutParams(size, size));
		editText = new EditText(context);
		editText.setId(android.R.id.edit);
		editText.setSingleLine(true);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editText.setTextColor(Color.BLACK);
		editText.setHintTextColor(Color.GRAY);
		bar.addView(editText, new LinearLayout.LayoutParams(0, size, 1));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setVisibility(GONE);

		navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMenuClickListener != null) {
					onMenuClickListener.onMenuClick();
				} else {
					close(true);
				}
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (onQueryTextListener != null) {
					onQueryTextListener.onQueryTextChange(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Unless the listener handles the submit, the keyboard goes away.
				if (onQueryTextListener == null || !onQueryTextListener.onQueryTextSubmit(editText.getText().toString())) {
					hideKeyboard();
				}
				return true;
			}
		});
	}

	/** Shows the box and focuses the field. There is no animation, so animate changes nothing. */
	public void open(boolean animate) {
		setVisibility(VISIBLE);
		searchOpen = true;
		editText.requestFocus();
		if (onOpenCloseListener != null) {
			onOpenCloseListener.onOpen();
		}
	}

	/** Clears the query (reported as a change to ""), hides the keyboard and the box. */
	public void close(boolean animate) {
		if (editText.length() > 0) {
			editText.setText("");
		}
		hideKeyboard();
		setVisibility(GONE);
		searchOpen = false;
		if (onOpenCloseListener != null) {
			onOpenCloseListener.onClose();
		}
	}

	public boolean isSearchOpen() {
		return searchOpen;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editText.clearFocus();
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void setNavigationIcon(int resource) {
		navigation.setImageResource(resource);
	}

	/** Opening and closing are not animated, so the duration is not kept. */
	public void setAnimationDuration(int duration) {
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		onQueryTextListener = listener;
	}

	public void setOnOpenCloseListener(OnOpenCloseListener listener) {
		onOpenCloseListener = listener;
	}

	public void setOnMenuClickListener(OnMenuClickListener listener) {
		onMenuClickListener = listener;
	}

	public interface OnQueryTextListener {
		boolean onQueryTextChange(String newText);

		boolean onQueryTextSubmit(String query);
	}

	public interface OnOpenCloseListener {
		void onClose();

		void onOpen();
	}

	public interface OnMenuClickListener {
		void onMenuClick();
	}
}
