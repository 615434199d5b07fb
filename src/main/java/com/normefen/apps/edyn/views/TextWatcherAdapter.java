/*
 * Adapts the three-callback TextWatcher to a single listener call that also passes the EditText,
 * so one listener can serve several fields and tell them apart.
 */
package com.normefen.apps.edyn.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Hands each text change of an EditText to a listener together with the view.
 */
public class TextWatcherAdapter implements TextWatcher {

    public interface TextWatcherListener {
        void onTextChanged(EditText view, String text);
    }

    private final EditText mView;
    private final TextWatcherListener mListener;

    public TextWatcherAdapter(EditText view, TextWatcherListener listener) {
        mView = view;
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every change with the whole current text, not just the changed range. The
        // before and after callbacks do nothing.
        mListener.onTextChanged(mView, s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
