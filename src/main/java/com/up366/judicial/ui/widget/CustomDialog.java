/*
 * Shows a modal dialog built from a single layout with a title, a message and left and right
 * buttons, whose view fields xUtils fills in each constructor right after the layout is set. Every
 * setter returns the dialog itself, so calls can be chained before show(). Clicks on either button
 * reach the injected handler that dismisses the dialog.
 */
package com.up366.judicial.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.up366.judicial.R;

public class CustomDialog extends Dialog {

	@ViewInject(R.id.dialog_title)
	private TextView bigtitle;
	@ViewInject(R.id.dialog_msg)
	private TextView message ;
	@ViewInject(R.id.dialog_leftbtn)
	private Button leftBtn ;
	@ViewInject(R.id.dialog_rightbtn)
	private Button rightBtn ;
	@ViewInject(R.id.btn_line1)
	private View btn_line;
	
	public CustomDialog(Context context, int theme){
		super(context, theme);
		setContentView(R.layout.dialog_view);
		// The layout must be set before injection, because the ids are looked up in the decor
		// view; in the other order the fields stay null and every setter throws a
		// NullPointerException.
		ViewUtils.inject(this, this.getWindow().getDecorView());
	}
	
	public CustomDialog(Context context){
		// Uses the app's own dialog theme where the two-argument constructor takes any theme.
		super(context, R.style.my_dialog_theme);
		setContentView(R.layout.dialog_view);
		ViewUtils.inject(this, this.getWindow().getDecorView());
	}
	
	public CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		// No theme is passed, so the platform's default dialog theme applies.
		super(context, cancelable, cancelListener);
		setContentView(R.layout.dialog_view);
		ViewUtils.inject(this, this.getWindow().getDecorView());
	}
	
	public CustomDialog setTitleText(int resid){
		bigtitle.setText(resid);
		return this;
	}

    public CustomDialog setTitleText(String title){
        bigtitle.setText(title);
        return this;
    }
	
	public CustomDialog setHideLeftButton(){
		// The divider line is hidden with the left button so that the right button stands alone;
		// disLeftBtn has exactly the same effect.
		leftBtn.setVisibility(View.GONE);
		btn_line.setVisibility(View.GONE);
		return this;
	}
	
	public CustomDialog setRightButtonText(int resid){
		rightBtn.setText(resid);
		return this;
	}
	
	public CustomDialog disLeftBtn(){
		leftBtn.setVisibility(View.GONE);
		btn_line.setVisibility(View.GONE);
		return this;
	}
	public CustomDialog setBigTitleText(int resid){
		bigtitle.setText(resid);
		return this;
	}
	
	public CustomDialog disBigtitle(){
		bigtitle.setVisibility(View.GONE);
		return this;
	}
	
	public CustomDialog setBigTitleText(String str){
		bigtitle.setText(str);
		return this;
	}
	
	public CustomDialog setMsgText(String text){
		message.setText(text);
		return this;
	}
	
	public CustomDialog setMsgText(int resid){
		message.setText(resid);
		return this;
	}
	
	public CustomDialog setLeftBtnListener(View.OnClickListener listener){
		leftBtn.setOnClickListener(listener);
		return this;
	}
	
	public CustomDialog setRightBtnText(int resid){
		rightBtn.setText(resid);
		return this;
	}
	
	public CustomDialog setRightBtnListener(View.OnClickListener listener){
		// The divider comes back only while the left button is still visible, so a dialog whose
		// left button was hidden does not get a stray line.
		if(leftBtn.getVisibility() == View.VISIBLE)
			btn_line.setVisibility(View.VISIBLE);
		
		// The right button is made visible even if it was hidden earlier.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(listener);
		return this;
	}

	/**
	 * Clicks on either button dismiss the dialog.
	 */
	@OnClick({R.id.dialog_leftbtn,R.id.dialog_rightbtn})
	public void onClick(View view) {
		dismiss();
	}
}
