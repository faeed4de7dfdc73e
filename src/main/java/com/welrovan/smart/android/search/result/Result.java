package com.welrovan.smart.android.search.result;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.welrovan.smart.android.search.model.BaseModel;
import com.welrovan.smart.android.search.model.SearchModel;

/** One row of the result list: a model and the text it shows. */
public class Result {
    public final BaseModel model;

    private Result(BaseModel model) {
        this.model = model;
    }

    public static Result fromPojo(BaseModel model) {
        return new Result(model);
    }

    /**
     * The display name with the parts in braces shown bold and the braces left out; a SearchModel
     * shows its query then its name ("chrome on Web").
     */
    public CharSequence getText() {
        if (model instanceof SearchModel) {
            // The query and name are joined with no separator and no bold marks.
            return ((SearchModel) model).query + model.name;
        }
        // A model without a display name shows its plain name.
        final String display = model.displayName != null ? model.displayName : model.name;
        final SpannableStringBuilder text = new SpannableStringBuilder();
        // start is -1 outside braces; inside, it is the open position in the output text, which
        // leaves braces out.
        int start = -1;
        for (int i = 0; i < display.length(); i++) {
            final char c = display.charAt(i);
            if (c == '{') {
                // A second '{' before a '}' moves the start; a '{' that never closes is dropped
                // and nothing is bold.
                start = text.length();
            } else if (c == '}' && start >= 0) {
                text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = -1;
            } else {
                text.append(c);
            }
        }
        return text;
    }
}
