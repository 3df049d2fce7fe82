/*
 * Shows languages through ArrayAdapter's default text views and adds each language's small flag on
 * the left, both in the closed view and in the drop-down rows.
 */
package com.galtatra.ui.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galtatra.ui.languagechooser.Language;

import java.util.List;

/**
 * Languages with their small flag before their name, in a list or a spinner.
 */
public class MenuLanguagesAdapter extends ArrayAdapter<Language> {

    public MenuLanguagesAdapter(Context context, int resource, List<Language> languages) {
        super(context, resource, languages);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return withFlag(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return withFlag(super.getDropDownView(position, convertView, parent), position);
    }

    private View withFlag(View view, int position) {
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(getItem(position).getSmallFlagDrawable(getContext()), null, null, null);
        return view;
    }
}
