package com.dorvira.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/*
    Override the EditText, forcing the IME action to "next" and keeping the enter action enabled
 */
public class MsgComposeEditText extends EditText {
    public MsgComposeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        final int imeActions = outAttrs.imeOptions&0xff;

        // The action is a value, not a set of flags, so any other action is replaced.
        if (imeActions != EditorInfo.IME_ACTION_NEXT) {
            // imeActions holds only bits already set in imeOptions, so XOR clears exactly the
            // action bits before NEXT is set.
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }

        if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // With this flag set, Enter would not perform the editor action.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return ic;
    }
}
