/*
 * Shows a title-less dialog with one text field and an OK button, and hands the trimmed text back
 * to the fragment that created it. newInstance stores the hint in the arguments and the owner as
 * the target fragment, and onCreateDialog reads them back. OK stays disabled while the field is
 * empty, and a click calls the owner's OnTextEditListener before dismissing.
 */
package com.mivivio.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivivio.R;

public class TextEditDialogFragment extends DialogFragment {

    private static final String HINT = "hint";

    private Dialog dialog;

    public interface OnTextEditListener {
        public void onTextEdit(String text);
    }

    /**
     * The owner must implement OnTextEditListener, because the OK handler casts the target
     * fragment to it. The request code 0 is not read anywhere here.
     */
    public static TextEditDialogFragment newInstance(Fragment owner, String hint) {
        TextEditDialogFragment fragment = new TextEditDialogFragment();
        fragment.setTargetFragment(owner, 0);
        Bundle args = new Bundle();
        args.putString(HINT, hint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.NoTitleDialog);
        dialog.setContentView(R.layout.dialog_text_edit);

        String hint = getArguments().getString(HINT);
        final Button b_ok = (Button) dialog.findViewById(R.id.ok);
        b_ok.setEnabled(false);
        final EditText e_text = (EditText) dialog.findViewById(R.id.text_edit);
        e_text.setHint(hint);
        e_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled on raw length, so text made only of whitespace still
                // enables OK.
                b_ok.setEnabled(s.length() > 0);
            }
        });
        b_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked again: "  abc " is sent as "abc", while "   "
                // enables the button but a click neither calls the owner nor closes the dialog.
                String text = e_text.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    ((OnTextEditListener) getTargetFragment()).onTextEdit(text);
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }
}
