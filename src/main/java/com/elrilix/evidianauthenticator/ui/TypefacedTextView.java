/*
 * A TextView that sets its font from the fontAsset attribute and caches each Typeface by asset
 * name. The cache belongs to the first view constructed, which is kept in a static field. Every
 * later view looks its font up through that view, so each asset is loaded at most once per
 * process.
 */
package com.elrilix.evidianauthenticator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elrilix.evidianauthenticator.R;

import java.util.HashMap;
import java.util.Map;

/*
class which defines a custom typeface for text views
 */

public class TypefacedTextView extends AppCompatTextView {
    /**
     * Set only when it is still null, so the first view is never replaced and stays referenced for
     * as long as the class is loaded.
     */
    static TypefacedTextView instance;

    /**
     * Created lazily on the first lookup and keyed by asset path.
     */
    Map<String, Typeface> typefaceMap;

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //update instance
        if (instance == null) {
            instance = this;
        }

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PEWAttrs);
        String regular = arr.getString(R.styleable.PEWAttrs_fontAsset);
        arr.recycle();

        // getInstance is never null here, because this constructor has just assigned it if it was
        // empty.
        if (regular != null) {
            //Retrieve font from asset manager
            setTypeface(getInstance().getTypeFaceFromAsset(context,regular), Typeface.NORMAL);
        }
    }
    public static TypefacedTextView getInstance() {
        return instance;
    }

    private Typeface getTypeFaceFromAsset(Context context, String typeFaceName){
        if(typeFaceName==null){
            return null;
        }
        if(typefaceMap==null){
            typefaceMap=new HashMap<>();
        }
        Typeface typeface = typefaceMap.get(typeFaceName);
        // For example, when two views name the same asset, the first misses and loads it, and the
        // second gets the same Typeface object from the map.
        if(typeface==null){
            typeface=Typeface.createFromAsset(context.getAssets(), typeFaceName);
            typefaceMap.put(typeFaceName,typeface);
        }
        return typeface;
    }
}
