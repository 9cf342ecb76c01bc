package com.tallelio.remotedesktoplib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Surface view that reports itself as a text editor, so the soft keyboard can attach and type
 * straight into it.
 */
public class MySurfaceView extends SurfaceView {

	public MySurfaceView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public  MySurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public  MySurfaceView(Context context){
		super(context);
	}

	/**
	 * Returning true lets the input method treat this view as an editor and show the keyboard for
	 * it.
	 */
	@Override
	public boolean onCheckIsTextEditor(){
		return true;
	}   

	/**
	 * Visible-password text with no suggestions asks the keyboard for plain characters without
	 * prediction, and no extract UI keeps a full-screen edit box from covering the surface.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs){
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT |
				EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
				EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions =  EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return super.onCreateInputConnection(outAttrs);
	}
	
	@Override
	public boolean performClick(){
		// Calls the super implementation, which generates an AccessibilityEvent
		return super.performClick();
	}	
}
