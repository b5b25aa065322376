/*
 * Draws a blue, 5-pixel rectangle outline at drawingRect, but only while the last setVisible call
 * passed true. Setting the rectangle or the flag does not redraw the view by itself.
 */
package core.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Overlay that frames the detected face in blue while it is visible.
 */
public class DrawingView extends View {

	public Rect drawingRect;
	private boolean visible = false;
	private final Paint paint = new Paint();

	public DrawingView(Context context) {
		super(context);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A null rectangle draws nothing, so the overlay can be shown before any face has been
		// found.
		if (visible && drawingRect != null) {
			canvas.drawRect(drawingRect, paint);
		}
	}
}
