/*
 * A TextView that replaces its typeface with an Open Sans font loaded from the app assets,
 * choosing the bold file when the inherited style is bold.
 */
package com.pririvex.anysign.anysignjs.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class OpenSansFontTextView extends AppCompatTextView {

    public OpenSansFontTextView(Context context){
        super(context);
        fontInitialization(context);
    }

    public OpenSansFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontInitialization(context);
    }

    public OpenSansFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fontInitialization(context);
    }

    private void fontInitialization(Context context){
        String fontPath = "fonts/OpenSans-Regular.ttf";
        // The typeface here comes from the attributes already applied by the super constructor.
        // Only BOLD maps to the bold file; italic and bold-italic fall back to regular.
        if (this.getTypeface() != null) {
            switch (this.getTypeface().getStyle()){
                case Typeface.BOLD:
                    fontPath = "fonts/OpenSans-Bold.ttf";
                    break;
                default:
                    fontPath = "fonts/OpenSans-Regular.ttf";
                    break;
            }
        }
        // Loads the asset file anew for each view created; a missing asset path makes
        // createFromAsset throw.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
        this.setTypeface(tf);
    }
}
