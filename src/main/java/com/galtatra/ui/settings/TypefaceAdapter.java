package com.galtatra.ui.settings;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The font spinner's items: each font by its name.
 */
public class TypefaceAdapter extends ArrayAdapter<LSTypeface> {

    public TypefaceAdapter(Context context, int resource, List<LSTypeface> typefaces) {
        super(context, resource, typefaces);
    }
}
