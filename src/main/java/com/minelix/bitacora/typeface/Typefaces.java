/*
 * Loads Source Sans Pro font files from the app assets lazily and caches one Typeface per Style.
 * get() loads a style's file on its first request and reuses the stored object afterwards, and
 * set() applies the result to a TextView. The cache belongs to one Typefaces instance and needs
 * its Context to reach the assets.
 */
package com.minelix.bitacora.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Typefaces
{
    private Context context;
    /**
     * Cache keyed by style, filled only by addStyleToMap.
     */
    private Map<Style, Typeface> typefaces = new HashMap<Style, Typeface>();

    public Typefaces(Context context)
    {
        this.context = context;
    }

    public Typeface get( Style style )
    {
        // The first request for a style reads the asset; later calls return the same cached
        // Typeface.
        if ( !this.typefaces.containsKey( style ) )
            this.addStyleToMap( style );
        // For a null style no branch in addStyleToMap matches, nothing is stored and null is
        // returned, with the lookup repeated on every such call.
        return this.typefaces.get( style );
    }

    private void addStyleToMap( Style style )
    {
        Typeface typeface = null;
        // Each enum constant maps to one file under fonts/; a constant without a branch here would
        // make get() return null.
        if ( style == Style.Light )
            typeface = Typeface.createFromAsset( this.context.getAssets(), "fonts/SourceSansPro-Light.ttf" );
        else if ( style == Style.Regular )
            typeface = Typeface.createFromAsset( this.context.getAssets(), "fonts/SourceSansPro-Regular.ttf" );
        else if ( style == Style.Bold )
            typeface = Typeface.createFromAsset( this.context.getAssets(), "fonts/SourceSansPro-Bold.ttf" );
        else if ( style == Style.Semibold )
            typeface = Typeface.createFromAsset( this.context.getAssets(), "fonts/SourceSansPro-Semibold.ttf" );
        else if ( style == Style.LightItalic )
            typeface = Typeface.createFromAsset( this.context.getAssets(), "fonts/SourceSansPro-LightItalic.ttf" );
        else if ( style == Style.Italic )
            typeface = Typeface.createFromAsset( this.context.getAssets(), "fonts/SourceSansPro-Italic.ttf" );
        
        // Only a loaded typeface is cached, so a miss is retried on the next get().
        if ( typeface != null )
            this.typefaces.put( style, typeface );
    }

    public void set( TextView textView, Style style )
    {
        textView.setTypeface( this.get( style ) );
    }

    /**
     * Constant order matters: the views' typeface XML attribute is an index into values().
     */
    public enum Style
    {
        Light, Regular, Bold, Semibold, LightItalic, Italic
    }
}
