/*
 * Dialog holding one text field; on confirm it hands the typed text to the caller's callback, and
 * on cancel it runs the given Runnable.
 */
package com.veldavik.mobile.widget;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PDialog;

public class TextFieldDialog extends PDialog {

	public TextFieldDialog(String title, String message, SubmitValueCallback onSubmitCallback, Runnable onCancelCallback) {
		super(MobileApp.getActivityContext(), title, message, null, onCancelCallback);
		// The parent gets null for OK because the lambda calls getInput on this dialog; it is
		// assigned here and reads the field only when run.
		okCallback = () -> onSubmitCallback.submitValue(getInput());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_field_dialog);
		// Clearing these window flags lets the text field take focus and the soft keyboard appear.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		initComponents();
	}

	private String getInput() {
		EditText textField = (EditText) findViewById(R.id.textField);
		return textField.getText().toString();
	}

	public interface SubmitValueCallback {
		void submitValue(String input);
	}
}
