/*
 * A TextView that takes its font from the shared Bitacora.typefaces cache: Light at construction,
 * then, when inflated from XML, the style given by the typeface attribute.
 */
package com.minelix.bitacora.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;

public class TypefaceTextView extends TextView
{
    /**
     * Default style applied by every constructor before any XML attribute is read.
     */
    Typefaces.Style    style = Typefaces.Style.Light;

    public TypefaceTextView(Context context)
    {
        super(context);
        if (!isInEditMode()){
            Bitacora.typefaces.set(this,this.style);
        }
    }

    public TypefaceTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode()){
            Bitacora.typefaces.set(this,this.style);
        }
        setTypefaceFromAttribute(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (!isInEditMode()){
            Bitacora.typefaces.set(this,this.style);
        }
        setTypefaceFromAttribute(attrs);
    }

    private void setTypefaceFromAttribute( AttributeSet attrs )
    {
        // The whole attribute read sits inside the edit-mode check, so layout previews never
        // obtain a TypedArray here.
        if (!isInEditMode()){
            TypedArray a = getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.TypefaceTextView,
                    0, 0 );

            // The integer indexes Style.values() in declaration order; a missing attribute gives
            // 0, which is Light.
            Bitacora.typefaces.set( this, Typefaces.Style.values()[a.getInteger( R.styleable.TypefaceTextView_typeface, 0 )] );
            a.recycle();
        }
    }
}
