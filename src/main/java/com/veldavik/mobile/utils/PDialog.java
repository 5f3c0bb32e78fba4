/*
 * Custom confirmation dialog: the constructors and setters only store the title, message, button
 * texts, colors, image and callbacks in fields. Later, onCreate inflates either the stacked-button
 * layout or the standard layout, and initComponents pushes those fields into the views.
 * Configuration therefore has to be done before the dialog is first created; the views do not pick
 * up later changes. Every button shares one click listener that marks the click, dismisses the
 * dialog unless manuallyDismissDialog is set, and runs the callback that matches the button id.
 * The dismiss listener runs dismissCallback only when no button press caused the dismissal.
 */
package com.veldavik.mobile.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;

import java.util.HashMap;
import java.util.Map;

public class PDialog extends AlertDialog {

    /**
     * Maps link text to URL, and each entry becomes a tappable row under the message; adding the
     * same text twice keeps only the last URL.
     */
    private final HashMap<String, String> externalLinks = new HashMap<>();
    public boolean manuallyDismissDialog;
    public Runnable dismissCallback;
    public boolean shouldStackButtons;
    public Runnable okCallback;
    public Runnable cancelCallback;
    public Runnable neutralCallback;
    private String title;
    private String message;
    private String neutralButtonText;
    private String negativeButtonText;
    private String positiveButtonText;
    private boolean hideCancel;
    /**
     * -1 means keep the gravity from the layout; any other value is applied to the message view.
     */
    private int messageGravity = -1;
    /**
     * For titleTextColor, buttonColor and imageResourceId, 0 means unset, and the layout's own
     * look is kept.
     */
    private int titleTextColor;
    private int buttonColor;
    private int imageResourceId;
    /**
     * Set by the button listener before it dismisses, so the dismiss listener can tell button
     * dismissals from others; it is never reset, so after one button press dismissCallback no
     * longer fires on this instance.
     */
    private boolean buttonClicked;
    private final DialogInterface.OnDismissListener onDismissListener = dialog -> {
        if (!buttonClicked) {
            if (dismissCallback != null) {
                dismissCallback.run();
            }
        }
    };
    private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Has to be set before dismiss() so that the dismiss listener sees it and skips
            // dismissCallback.
            buttonClicked = true;
            // With manuallyDismissDialog true the dialog stays up and whoever owns the callback
            // must dismiss it; a failure in dismiss is only logged, so the callback still runs.
            try {
                if (!manuallyDismissDialog && isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The callback runs after the dismiss call, and an id that matches none of the three
            // buttons runs nothing.
            if (v.getId() == R.id.btnOk) {
                if (okCallback != null) {
                    okCallback.run();
                }
            } else {
                if (v.getId() == R.id.btnCancel) {
                    if (cancelCallback != null) {
                        cancelCallback.run();
                    }
                } else {
                    if (v.getId() == R.id.btnNeutral) {
                        if (neutralCallback != null) {
                            neutralCallback.run();
                        }
                    }
                }
            }
        }
    };
    private final Context context;


    /**
     * Shows OK and Cancel with no callbacks; like every constructor here, it makes the dialog
     * non-cancelable, so the back key and taps outside do not close it.
     */
    public PDialog(Context c, String title, String message) {
        super(c);

        this.context = c;
        this.title = title;
        this.message = message;
        this.setCancelable(false);
    }

    /**
     * By default, a single "OK" button is displayed
     *
     * @param c
     * @param title
     * @param message
     * @param ok_callback
     */
    public PDialog(Context c, String title, String message, Runnable ok_callback) {
        super(c);

        this.context = c;
        this.title = title;
        this.message = message;
        this.okCallback = ok_callback;
        // hideCancel makes initComponents hide the Cancel button, leaving only OK.
        this.hideCancel = true;
        this.setCancelable(false);
    }

    public PDialog(Context c, String title, String message, Runnable ok_callback,
            Runnable cancel_callback) {
        super(c);

        this.context = c;
        this.title = title;
        this.message = message;
        this.okCallback = ok_callback;
        this.cancelCallback = cancel_callback;
        this.setCancelable(false);
    }

    /**
     * A non-null neutral callback makes onCreate pick the stacked layout and makes initComponents
     * show and wire the neutral button.
     */
    public PDialog(Context c, String title, String message, Runnable ok_callback,
            Runnable cancel_callback, Runnable neutral_callback) {
        super(c);

        this.context = c;
        this.title = title;
        this.message = message;
        this.okCallback = ok_callback;
        this.cancelCallback = cancel_callback;
        this.neutralCallback = neutral_callback;
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The neutral button is used only together with the stacked layout, which is why
        // initComponents touches it only when neutralCallback is set.
        if (shouldStackButtons || neutralCallback != null) {
            this.setContentView(R.layout.dialog_stacked_buttons);
        } else {
            this.setContentView(R.layout.pdialog);
        }

        // Stretches the window to the full screen width while the height follows the content.
        this.getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        initComponents();
    }

    /**
     * Binds the stored fields to views in whichever layout onCreate chose; the title, message, OK,
     * Cancel, parent and externalLinks lookups are used without null checks, so both layouts need
     * those ids.
     */
    protected void initComponents() {
        TextView titleTextView = (TextView) findViewById(R.id.title);
        // A null or empty title hides the title view, so the title color is applied only when
        // there is text.
        if (title != null && !"".equals(title)) {
            titleTextView.setText(title);

            if (titleTextColor != 0) {
                titleTextView.setTextColor(titleTextColor);
            }
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        final TextView messageTextView = findViewById(R.id.message);

        if (messageGravity != -1) {
            messageTextView.setGravity(messageGravity);
        }

        // Setup minimal markdown procesing.  If there's any markdown in the message, it will
        // get processed and the text displayed based on the rendered markdown.
        ViewUtils.setTextWithMarkdownLinks(messageTextView, message);

        if (imageResourceId != 0) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);

            // The image view is null-checked, so a layout without it simply skips the image.
            if (imageView != null) {
                imageView.setImageResource(imageResourceId);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        Button okButton = (Button) findViewById(R.id.btnOk);
        Button cancelButton = (Button) findViewById(R.id.btnCancel);
        Button neutralButton = (Button) findViewById(R.id.btnNeutral);

        if (buttonColor != 0) {
            // mutate() gives this dialog its own drawable state so that recoloring does not change
            // the shared button drawable elsewhere; that single instance is then set on every
            // button here.
            GradientDrawable drawable = (GradientDrawable) ViewUtils.getDrawable(context, R.drawable.button)
                    .mutate();

            drawable.setColor(buttonColor);

            okButton.setBackground(drawable);
            cancelButton.setBackground(drawable);

            if (neutralCallback != null) {
                neutralButton.setBackground(drawable);
            }
        }

        if (positiveButtonText != null) {
            okButton.setText(positiveButtonText);
        }
        // Only the single-callback constructor sets hideCancel, so every other constructor shows
        // Cancel.
        cancelButton.setVisibility(hideCancel ? View.GONE : View.VISIBLE);

        if (negativeButtonText != null) {
            cancelButton.setText(negativeButtonText);
        }

        if (neutralCallback != null) {
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setOnClickListener(onButtonClickListener);

            if (neutralButtonText != null) {
                neutralButton.setText(neutralButtonText);
            }
        }

        okButton.setOnClickListener(onButtonClickListener);
        cancelButton.setOnClickListener(onButtonClickListener);

        // Installed here, so any listener passed to setOnDismissListener before creation is
        // replaced; callers should use setDismissListener to hear about dismissals.
        this.setOnDismissListener(onDismissListener);

        // Walks the whole view tree under the parent view and assigns the app typefaces.
        setupFontTypes(findViewById(R.id.parent));
        // The link container is hidden when no links were added.
        findViewById(R.id.externalLinks).setVisibility(
                externalLinks.size() > 0 ? View.VISIBLE : View.GONE);

        // HashMap iteration order is unspecified, so links need not appear in the order addLink
        // was called.
        for (Map.Entry<String, String> entry : externalLinks.entrySet()) {

            // add a button to click
            LayoutInflater inflater = (LayoutInflater) MobileApp.getCustomAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout_ attributes on the link layout's root are ignored
            // when it is added to the container.
            View link = inflater.inflate(R.layout.link, null);

            ((TextView) link.findViewById(R.id.externalLink)).setText(entry.getKey());

            // A tap opens the stored URL with ACTION_VIEW through the dialog's context.
            link.findViewById(R.id.externalLink).setOnClickListener(
                    v -> context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(entry.getValue()))));

            ((LinearLayout) findViewById(R.id.externalLinks)).addView(link);
        }
    }

    /**
     * Recurses through view groups and sets a typeface on each leaf by its type. Button and
     * EditText are TextView subclasses, so they are tested before the plain TextView fallback. A
     * PPTextView with font type bold gets the bold face, and any other or null font type gets the
     * regular face. For example, a group holding a Button and a TextView gets the heavy and the
     * regular face.
     */
    private void setupFontTypes(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupFontTypes(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof PPTextView) {
            if (((PPTextView) view).getFontType() != null) {
                if ("bold".equals(((PPTextView) view).getFontType())) {
                    ((PPTextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
                } else {
                    ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
                }
            } else {
                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
            }
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (view instanceof EditText) {
            ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
        }
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    /**
     * Set the negative button text.
     * @param negativeButtonText
     */
    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setNeutralButtonText(String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;
    }


    /**
     * Stored as dismissCallback, which fires only for dismissals not caused by a button press.
     */
    public void setDismissListener(Runnable d) {
        this.dismissCallback = d;
    }

    /**
     * Has to be called before the dialog is created for the link to appear.
     */
    void addLink(String desc, String link) {
        externalLinks.put(desc, link);
    }

    /**
     * Only stores the text and does not touch the title view as AlertDialog.setTitle(CharSequence)
     * does, so it takes effect only if called before onCreate.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
    /**
     * Read only in initComponents, where it goes through the markdown link renderer.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
    /**
     * Takes a Gravity value; -1 keeps the layout default.
     */
    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
    }

    /**
     * Stacking also happens whenever neutralCallback is set, whatever this flag says.
     */
    public void setShouldStackButtons(boolean shouldStackButtons) {
        this.shouldStackButtons = shouldStackButtons;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }
}
