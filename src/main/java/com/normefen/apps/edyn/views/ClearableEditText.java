package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that shows a clear icon in the right drawable slot while it has focus and text; tapping
 * the icon empties the field.
 */
public class ClearableEditText extends EditText implements View.OnTouchListener,
        View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {

    public interface Listener {
        public void didClearText();
    }

    private Drawable clearIcon;
    private Listener listener;

    /** For "forwarding" when it's absorbed method onFocusChange */
    private OnFocusChangeListener focusChangeListener;

    /**
     * Stored outside the view so this class can stay the real touch listener and forward events.
     */
    private OnTouchListener touchListener;

    public ClearableEditText(Context context) {
        super(context);
        // A scale of 1.5 shrinks the icon to two thirds of its intrinsic size, e.g. 48px becomes
        // 32px.
        init(1.5f);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(1.5f);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(1.5f);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Если поле получило фокус, то делаем иконку видимой в зависимости от длины
        if (hasFocus) {
            setClearIconVisible(isNotEmpty(getText()));
        // В противном случае убираем её
        } else {
            setClearIconVisible(false);
        }

        // используем и "переслаем" нужные методы
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(EditText view, String text) {
        if (isFocused()) {
            setClearIconVisible(isNotEmpty(text));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean handled = false;
        // Если нажатие пришлось на область иконки справа - очищаем поле
        if (getCompoundDrawables()[2] != null) {
            // The hit zone is the icon's intrinsic width plus right padding, which is wider than
            // the shrunk icon.
            if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null)
                        listener.didClearText();
                }
                // Every event in the zone is consumed, including down and move, so the forwarded
                // listener never sees them.
                handled = true;
            }
        }

        // "Перессылаем" методы о нажатии дальше по цепи
        if (!handled && touchListener != null) {
            handled = touchListener.onTouch(v, event);
        }
        return handled;
    }

    //region - Setters

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Only stored; the view's real focus listener stays this, which forwards to the stored
        // one.
        focusChangeListener = l;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        if (clearIcon != null) {
            // Detaches the old icon before it is replaced.
            clearIcon.setCallback(null);
            clearIcon = null;
        }
        // Rebuilds the icon at full size from the new right drawable. setClearIconVisible uses
        // setCompoundDrawables, so it does not call back into this method.
        init(1);
    }

    //endregion

    //region - Logic

    private void init(final float scale) {
        // Если drawableRight определён в разметке (XML) - получаем его
        // The base constructor already passed it to the setter, which kept it and emptied the
        // slot, so an icon kept before is not replaced.
        if (clearIcon == null) {
            clearIcon = getCompoundDrawables()[2];
        }

        // Иначе пытаемся использовать иконку крестика
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(
                    android.R.drawable.presence_offline);
        }
        // Wrapping lets the black tint apply on older API levels as well.
        clearIcon = DrawableCompat.wrap(clearIcon);
        DrawableCompat.setTint(clearIcon, Color.BLACK);

        // Указываем границы прямоугольника, описывающего иконку
        clearIcon.setBounds(0, 0, (int)(clearIcon.getIntrinsicWidth() / scale), (int)(clearIcon.getIntrinsicHeight() / scale));

        // Устанавливаем видимость иконки перед отрисовкой
        setClearIconVisible(false);

        // Необходимо для отслеживания событий нажатия
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new TextWatcherAdapter(this, this));

    }

    /**
     * Учитывает длину строки
     * */
    private boolean isNotEmpty(Editable text) {
        return !TextUtils.isEmpty(text);
    }
    private boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Сделать иконку крестика видимой в тексте поля
     * */
    protected void setClearIconVisible(boolean visible) {
        // The right drawable slot is the visibility state; drawables are reset only when it
        // changes.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable x = visible ? clearIcon : null;
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    x,
                    getCompoundDrawables()[3]);
        }
    }

    //endregion
}
