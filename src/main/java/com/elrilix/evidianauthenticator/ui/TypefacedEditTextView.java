/*
 * An EditText that sets its font from an asset file named by the fontAsset attribute of the
 * PEWAttrs styleable in layout XML. After the superclass handles a cut, copy or paste menu action,
 * it sends the field's whole current text to the parent fragment through setShared_text. The
 * fragment must be given through setParentFragment first; until then these actions report nothing.
 */
package com.elrilix.evidianauthenticator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.fragments.AbstractFragment;

/*
class which defines a custom font for edit text inputs
 */

public class TypefacedEditTextView extends AppCompatEditText {

    //to save the fragment to which belongs
    private AbstractFragment parentFragment = null;

    public TypefacedEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypefacedEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Font loading is skipped in the layout editor preview, where isInEditMode is true, so the
        // preview keeps the default font.
        if (isInEditMode()) {
            return;
        }

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PEWAttrs);
        String font_name = arr.getString(R.styleable.PEWAttrs_fontAsset);
        // The array is released right after the string is read; the string itself stays usable.
        arr.recycle();

        // Without a fontAsset attribute the default typeface is kept; with one, every instance
        // loads its own Typeface from the assets, with no caching.
        if (font_name != null) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), font_name);
            setTypeface(tf);
        }
    }

    public void setParentFragment(AbstractFragment fragment) {
        parentFragment = fragment;
    }



    @Override
    public boolean onTextContextMenuItem(int id) {
        // The superclass runs first, so the text read afterwards already reflects the action, for
        // example including pasted text. Its return value is passed through unchanged, and other
        // menu ids are not reported.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id){
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return consumed;
    }

    /**
     * Cut, copy and paste each send the entire field text, not only the selection.
     */
    public void onTextCut () {
        //make sure parent fragment is defined
        if (parentFragment != null) {
            parentFragment.setShared_text(getText().toString());
        }
    }
    public void onTextCopy () {
        //make sure parent fragment is defined
        if (parentFragment != null) {
            parentFragment.setShared_text(getText().toString());
        }
    }
    public void onTextPaste () {
        //make sure parent fragment is defined
        if (parentFragment != null) {
            parentFragment.setShared_text(getText().toString());
        }
    }





}
