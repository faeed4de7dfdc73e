/*
 * Renders Results in the result list, one TextView row each.
 */
package com.welrovan.smart.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrovan.smart.android.search.result.Result;

/** The adapter of the Launcher's result list. */
public class ResultAdapter extends ArrayAdapter<Result> {
    public ResultAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, which makes the cast hold. The text super
        // sets from toString is then replaced by Result.getText, bold spans included.
        final TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getText());
        return view;
    }
}
