/*
 * A TextView that draws its text in the MarkerFeltThin.ttf asset font, turned upside down. Each of
 * the three constructors loads the typeface from assets and applies it.
 */
package com.ixrovik.presencepro.views.rules;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class PPRuleCustomTextView extends TextView {
    String fontName = "MarkerFeltThin.ttf";

    public PPRuleCustomTextView(Context context){
        super(context);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        this.setTypeface(typeface);
    }

    public PPRuleCustomTextView(Context context, AttributeSet attrs){
        super(context, attrs);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        this.setTypeface(typeface);
    }

    public PPRuleCustomTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        this.setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Rotating by 180 degrees around the centre before super.onDraw turns the drawn text
        // upside down. A rotation made after that call would not change what is drawn.
        canvas.rotate(-180, getWidth()/2, getHeight()/2);

        super.onDraw(canvas);
    }
}
