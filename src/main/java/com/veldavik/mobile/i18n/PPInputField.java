/*
 * Base for compound input views: a RelativeLayout that holds a container, a PPTextView label and a
 * field of type T. Every constructor calls the abstract build after the superclass constructor,
 * and subclasses fill the three references there through the protected setters. Until build sets
 * them, the getters return null.
 */
package com.veldavik.mobile.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class PPInputField<T> extends RelativeLayout {

    private LinearLayout container;
    private PPTextView label;
    private T field;

    protected PPInputField(Context context) {
        super(context);
        build(context, null);
    }

    protected PPInputField(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        build(context, attributeSet);
    }

    protected PPInputField(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        build(context, attributeSet);
    }

    @TargetApi(21)
    protected PPInputField(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        build(context, attributeSet);
    }

    /**
     * This runs inside this class's constructors, before the subclass constructor body and the
     * subclass field initializers. An implementation therefore must not rely on subclass fields
     * already holding initializer values. attributeSet is null for views built in code.
     */
    protected abstract void build(Context context, AttributeSet attributeSet);

    public LinearLayout getContainer() {
        return container;
    }

    public PPTextView getLabel() {
        return label;
    }

    public T getField() {
        return field;
    }

    protected void setContainer(LinearLayout container) {
        this.container = container;
    }

    protected void setLabel(PPTextView label) {
        this.label = label;
    }

    protected void setField(T field) {
        this.field = field;
    }
}
