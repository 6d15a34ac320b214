/*
 * Image view that overlays one string, centered, in half-transparent bold white at a
 * density-scaled size. setDrawString sets up the paint, measures the bounds of the string's first
 * character and resets the cached position; onDraw then works out the position once from the view
 * size and those bounds and reuses it until the next setDrawString.
 */
package com.torlalor.brain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class ListImgView extends ImageView {
                   
    private Paint paint;
    private String text;
    private Rect  rect = new Rect();;
    /**
     * An x of -1 marks the draw position as not yet computed.
     */
    private int  x=-1;
    private int  y=-1;

    
    public ListImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.paint = new Paint( Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw( canvas );
        if ( text != null && text.length() > 0 )
        {
        	// the position is computed once for each text and then kept
        	if ( x < 0 )
        	{
                final int w=getWidth();
                final int h=getHeight();
    	        this.x = (int) ( (w-rect.width()) / 2f - rect.left + 0.5f + 0.5f); 
    	        this.y = (int) ( (h-rect.height()) / 2f + rect.height() - rect.bottom + 0.5f); 
        	}
            canvas.drawText(text, x, y, paint);
        }
    }      
    
    public void setDrawString(String s) 
    {
    	this.text = s;
    	this.x = -1;
    	
        // The size is 44 scaled by densityDpi over the default density, e.g. 320 dpi gives 320 *
        // 44 / 160 = 88 px.
        float d = getContext().getResources().getDisplayMetrics().densityDpi;
        float scalePixelSize = d * 44f / DisplayMetrics.DENSITY_DEFAULT;

        paint.setColor( Color.WHITE );
        paint.setTextSize( scalePixelSize );
        paint.setTypeface( Typeface.DEFAULT_BOLD );
        paint.setAntiAlias(true);
        
        // get the "in screen coordinates" text bounds
        // they are used to calc correct position on the screen 
        paint.getTextBounds(s, 0, 1, rect);

        paint.setAlpha(128);

        invalidate();
    }

}
