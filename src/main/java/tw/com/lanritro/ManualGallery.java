/*
 * Gallery that moves exactly one item per fling by turning each fling into a left or right D-pad
 * key press. It intercepts touches only for mostly horizontal drags, so child views still receive
 * taps and vertical moves.
 */
package tw.com.lanritro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ManualGallery extends Gallery {

	public ManualGallery(Context context) {
		super(context);
	}

	public ManualGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		
		int keyCode = isScrollingLeft(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		return true;
		
	}

	private float gTouchStartX;
	private float gTouchStartY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			gTouchStartX = ev.getX();
			gTouchStartY = ev.getY();
			// The gallery's own handler receives the down event so it has the start of the gesture
			// if it takes over later. Returning false still lets children receive the event.
			super.onTouchEvent(ev);
			return false;

		case MotionEvent.ACTION_MOVE:
			
			// For example, a 30 px horizontal and 10 px vertical drag is intercepted (20 < 30),
			// while 30 px and 20 px is not (40 >= 30).
			float x = Math.abs(ev.getX() - gTouchStartX);
			float y = Math.abs(ev.getY() - gTouchStartY);
			
			// intercept only when the horizontal move is more than twice the vertical one
			return y * 2 < x;
			
		default:
			break;
		}
		return false;
	}
}
