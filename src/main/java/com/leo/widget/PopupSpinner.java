/*
 * Turns a TextView into a drop-down picker. The first click builds a PopupWindow that lists the ss
 * strings, and later clicks toggle it. Picking an entry copies its text into the TextView and
 * closes the popup. The popup is built at the first click because its width comes from
 * parent.getWidth(), which is zero before the view has been laid out.
 */
package com.leo.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldedex.zldbp.R;

public class PopupSpinner implements View.OnClickListener {

	PopupWindow pupup;
	Activity activity;
	RadioGroup rg;
	int[] location;
	Drawable drawable;
	LinearLayout layout;
	LinearLayout.LayoutParams params;
	TextView parent;
	String ss[];
	int color;

	public PopupSpinner(Activity activity, TextView parent, String ss[]) {
		super();
		this.parent = parent;
		this.activity = activity;
		this.ss = ss;
		// Registering itself here means constructing the object is enough to make the TextView
		// open the list.
		parent.setOnClickListener(this);
		color = activity.getResources().getColor(R.color.name);

	}

	public void initPop() {
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setBackgroundResource(R.drawable.bg);
		float testSize = activity.getResources().getDimension(R.dimen.fontSize);
		for (int i = 0; i < ss.length; i++) {
			TextView textView = new TextView(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(lp);

			// Rows are built in code, one TextView per string, in array order.
			textView.setPadding(1, 2, 1, 2);
			textView.setTextColor(color);
			textView.setTextSize(testSize);
			textView.setText(ss[i]);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chosen row's text replaces the TextView's text.
					parent.setText(((TextView) v).getText().toString());
					dismissPop();
				}
			});

			layout.addView(textView);
		}

		// The width matches the TextView, and the height wraps all the rows.
		pupup = new PopupWindow(layout, parent.getWidth(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A tap on the list background, outside any row, also closes the popup.
		pupup.getContentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPop();
			}
		});

	}

	public void showPopWindow() {
		pupup.showAsDropDown(parent);
		// These flags are set after showing, and update() below applies them to the visible
		// window.
		pupup.setFocusable(true);
		pupup.setTouchable(true);
		pupup.setOutsideTouchable(true);
		parent.invalidate();
		pupup.update();

	}

	public void dismissPop() {
		if (pupup != null) {
			pupup.dismiss();
			// The TextView's colour is reset to R.color.name on every close.
			parent.setTextColor(color);
			parent.invalidate();
		}
	}

	/**
	 * 点击下拉标签时的动作
	 */
	@Override
	public void onClick(View v) {
		// The popup is built once and reused on later clicks.
		if (pupup == null) {
			initPop();
		}
		if (pupup != null && pupup.isShowing()) {
			dismissPop();
		} else {
			showPopWindow();
		}
	}

}
