package com.talsadex.custommessenger.customeview.SectionHeaderListView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the amplitudes of an audio recording as vertical bars, newest at the right edge, older
 * ones scrolling to the left. Amplitudes are MediaRecorder.getMaxAmplitude values (0..32767).
 */
public class MessageAudioVisualizer extends View {

	private static final float MAX_AMPLITUDE = 32767f;
	private static final float BAR_WIDTH_DP = 2f;
	private static final float BAR_GAP_DP = 1f;

	private final ArrayList<Integer> amplitudes = new ArrayList<Integer>();
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float barWidth;
	private float barStep;

	public MessageAudioVisualizer(Context context) {
		super(context);
		init();
	}

	public MessageAudioVisualizer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessageAudioVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		barWidth = BAR_WIDTH_DP * density;
		barStep = (BAR_WIDTH_DP + BAR_GAP_DP) * density;
		barPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		barPaint.setStrokeWidth(barWidth);
	}

	/**
	 * Adds one amplitude; the caller invalidates to redraw.
	 */
	public void addAmplitude(int amplitude) {
		amplitudes.add(amplitude);
		// Only as many bars as fit are kept.
		int maxBars = getWidth() > 0 ? (int) (getWidth() / barStep) + 1 : 1000;
		while (amplitudes.size() > maxBars) {
			amplitudes.remove(0);
		}
	}

	public void clear() {
		amplitudes.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float middle = getHeight() / 2f;
		float x = getWidth() - barWidth / 2f;
		for (int i = amplitudes.size() - 1; i >= 0 && x >= 0; i--) {
			float half = Math.max(1f, Math.min(1f, amplitudes.get(i) / MAX_AMPLITUDE) * middle);
			canvas.drawLine(x, middle - half, x, middle + half, barPaint);
			x -= barStep;
		}
	}
}
