/*
 * An ImageView whose height follows its drawable's shape at whatever width it is given.
 */
package nl.valnoren.igrow.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure-spec mode is ignored. A drawable must be set. Example: width 300 with a
		// 200×100 drawable measures 300×150.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height follows the drawable's aspect ratio
		setMeasuredDimension(width, width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth());
	}
	
}
