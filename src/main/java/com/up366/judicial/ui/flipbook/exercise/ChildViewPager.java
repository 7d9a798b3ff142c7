package com.up366.judicial.ui.flipbook.exercise;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager that stops its parent from intercepting drags, except a rightward drag on the first page,
 * and reports taps through OnSingleTouchListener.
 */
public class ChildViewPager extends ViewPager {

	public ChildViewPager(Context context) {
		super(context);
	}

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private boolean isCanMove = false;
	private boolean isMoved = false;
	PointF downPoint = new PointF(); 
	OnSingleTouchListener onSingleTouchListener;

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		int currItem = getCurrentItem();
		switch(evt.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			downPoint.x = evt.getX();
			downPoint.y = evt.getY();
			isCanMove = true;
			isMoved = false;
			// Claims the gesture on down, so an enclosing pager cannot take it before the first
			// move arrives.
			getParent().requestDisallowInterceptTouchEvent(true);  
            break;
		case MotionEvent.ACTION_MOVE: 
			isMoved |= PointF.length(evt.getX() - downPoint.x, evt.getY() - downPoint.y) >= 5;
			if(currItem == 0){
				// On page 0, a move more than 3 px right of the down point hands the drag back to
				// the parent; any other move keeps it here.
				if(evt.getX() > (downPoint.x + 3)){//do is can pull to big audio page
					isCanMove = false;
				}else{
					isCanMove = true;  
				}
			}
			getParent().requestDisallowInterceptTouchEvent(isCanMove);
        	break;
		case MotionEvent.ACTION_UP:
			PointF curPoint = new PointF(evt.getX(), evt.getY());
			// A touch that never left 5 px of the down point is a tap; its up event is consumed, so
			// super never sees it. A drag, even one ending near its start, goes on to super.
			if(!isMoved && PointF.length(curPoint.x - downPoint.x, curPoint.y - downPoint.y) < 5){//is a click event
				onSingleTouch(this);
				return true;//click event handle over
			}
		}
		return super.onTouchEvent(evt);
	}
	
	public void onSingleTouch(View view){
		if(onSingleTouchListener != null)
			onSingleTouchListener.onSingleTouch(view);
	}
	
	public static interface OnSingleTouchListener {
		void onSingleTouch(View view);
	}
	
	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	public boolean isCanMove() {
		return isCanMove;
	}

	public void setCanMove(boolean isCanMove) {
		this.isCanMove = isCanMove;
	}
	
}
