/*
 * Two-state switch that shows its state only by swapping between two background drawables. It
 * keeps its own mChecked flag and its own listener instead of the base class's. While enabled, it
 * flips the state each time a finger lifts and then notifies that listener. The constructor reads
 * two margin values from string resources.
 */
package com.talletia.powersavemode.common.datatype;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

public class P3Switch extends CompoundButton {
	private Context mContext;
	private Resources mResources;
	private boolean mChecked;
	private float leftMargin, topMargin;
	private Paint mPaint;

	public P3Switch(Context context) {
		this(context, null);
	}

	public P3Switch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public P3Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mResources = mContext.getResources();
		// parseFloat throws if either string resource is not a number, and construction then
		// fails.
		leftMargin = Float.parseFloat(mContext.getString(2131427333));
		topMargin = Float.parseFloat(mContext
				.getString(2131427334));

		setChecked(false);
		configPaint();
	}

	private void configPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}
    
    @Override
    public void setChecked(boolean checked) {
    	mChecked = checked;
   
   	 if (mChecked) {
           		setBackgroundResource(2130838207);
           } else {
           		setBackgroundResource(2130838205);
            }
   		postInvalidate();
	}

    public boolean isChecked() {     
        return mChecked;
    }
    
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				// Toggles on ACTION_UP only, so a press that is cancelled never changes state.
				setChecked(!mChecked);
				if( mOnCheckedChangeListener != null){
					mOnCheckedChangeListener.onCheckedChanged(this,mChecked);
				}
				break;
			}
		}
		// Every event is consumed, even while disabled, so none falls through to the parent.
		return true;
	}
	
	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}
}
