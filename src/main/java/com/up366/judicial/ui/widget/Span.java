/*
 * Makes a run of text clickable, drawn in the register color without an underline; a tap starts
 * the activity for the given intent and then runs the optional callback.
 */
package com.up366.judicial.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.up366.judicial.R;

public class Span extends ClickableSpan {
    private final Intent intent;

    private final Context context;

    /**
     * Stays null when the two-argument constructor is used, which onClick checks before calling
     * it.
     */
    private ICallBack callback;

    public Span(Context cxt, Intent intent){
        this.intent = intent;
        this.context = cxt;
    }

    public Span(Context context, Intent intent,ICallBack callback){
        this.intent = intent;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.register_color));//设置超链接颜色
        ds.setUnderlineText(false); //设置无下划线
    }

    @Override
    public void onClick(View widget) {
        context.startActivity(intent); // 开始新的activity
        // The callback runs right after startActivity returns, which is before the new activity is
        // shown.
        if(callback != null)
            callback.afterStartIntent();
    }
}
