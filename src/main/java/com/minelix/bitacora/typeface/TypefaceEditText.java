/*
 * An EditText that takes its font from the shared Bitacora.typefaces cache. Each constructor first
 * applies the Light default, and views inflated from XML then apply the style chosen by the
 * typeface attribute of the TypefaceTextView styleable. In the layout editor's preview the font
 * lookup is skipped.
 */
package com.minelix.bitacora.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;

public class TypefaceEditText extends EditText
{
    /**
     * Default applied by every constructor; when the XML omits the attribute, the fallback index 0
     * also resolves to Light, the first enum constant.
     */
    Typefaces.Style    style = Typefaces.Style.Light;
    public TypefaceEditText( Context context )
    {
        super( context );
        if (!isInEditMode()){
            Bitacora.typefaces.set( this, this.style );
        }
    }

    public TypefaceEditText( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        if (!isInEditMode()){
            Bitacora.typefaces.set( this, this.style );
        }
        setTypefaceFromAttribute( attrs );
    }

    public TypefaceEditText( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        if (!isInEditMode()){
            Bitacora.typefaces.set( this, this.style );
        }
        setTypefaceFromAttribute( attrs );
    }

    private void setTypefaceFromAttribute( AttributeSet attrs )
    {
        // The attribute's integer is used directly as an index into Typefaces.Style.values(), so
        // its declared values must follow the enum order; for example 2 selects Bold.
        TypedArray a = getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.TypefaceTextView, 0,
                                                                       0 );

        try {
            if (!isInEditMode()){
                Bitacora.typefaces.set( this,
                                                      Typefaces.Style.values()[a.getInteger( R.styleable.TypefaceTextView_typeface, 0 )] );
            }
        } finally {
            // Inside finally, so the TypedArray is recycled even when the lookup throws, for
            // example on an index outside the enum.
            a.recycle();
        }
    }
}
