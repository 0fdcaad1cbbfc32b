/*
 * Text field that hides the soft keyboard and notifies an optional HideCallback when Back arrives
 * before the input method handles it. The three constructors keep the Context so onKeyPreIme can
 * look up the InputMethodManager. The two dispatch overrides only log key codes and defer to
 * EditText.
 */
package com.ixtenix.talkingtomcamp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixtenix.funnetworks.util.Logger;

public class CustomEditText extends EditText {

	/**
	 * Optional; when null the notification is skipped but the keyboard is still hidden.
	 */
	private HideCallback hideCallback;

	public CustomEditText(Context context) {
		super(context);
		this.context = context;
		Logger.debug("TTFB", "[TTFB] CustomEditText");
	}

	public void setHideCallback(HideCallback hideCallback) {
		this.hideCallback = hideCallback;
	}

	Context context;
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Logger.debug("TTFB", "[TTFB] CustomEditText");
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		Logger.debug("TTFB", "[TTFB] CustomEditText");
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		Logger.debug("TTFB", "[TTFB] dispatchKeyEventPreIme custom edittext : "+ event.getKeyCode());
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.debug("TTFB", "[TTFB] dispatchKeyEvent custom edittext : "+ event.getKeyCode());
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			Logger.debug("Test", "Back Pressed");
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		Logger.debug("TTFB", "[TTFB] onKeyPreIme : "+ keyCode);
		if  (keyCode == KeyEvent.KEYCODE_BACK)
		{
			InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow ( this.getWindowToken(), 0 ) ;

			if(hideCallback != null)
				hideCallback.hideUI();

		}
		// Returning false for every key, Back included, leaves the event unconsumed, so normal key
		// handling still runs after the keyboard is hidden.
		return false;
	}

	/**
	 * Package-private, so only classes in this package can implement the callback.
	 */
	interface HideCallback {
		public void hideUI();
	}

}
