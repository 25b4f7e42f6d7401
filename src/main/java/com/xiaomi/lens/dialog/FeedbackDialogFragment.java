/*
 * Dialog fragment that collects free-text feedback and posts it to a feedback server. The two
 * factories store the message id, request id, title and hint in the fragment arguments.
 * onCreateDialog reads them to build an alert whose submit button stays disabled until the text
 * box holds something. Submitting dismisses the dialog and passes the arguments plus the typed
 * text to commitContent. That method picks a URL by server environment, posts asynchronously and
 * shows a toast on success.
 */
package com.xiaomi.lens.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;
import com.xiaomi.lens.model.MLRequest;
import com.xiaomi.lens.utils.HttpUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.UiUtils;

import miui.app.AlertDialog;

public class FeedbackDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGEID = "messageid";
    private static final String KEY_REQUESTUID = "requestuid";
    private static final String KEY_TITLE = "title";
    private static final String KEY_HINT = "hint";
    private static final String TAG = "FeedbackDialogFragment";

    /**
     * Default factory: empty message id, the current request id from MLRequest, a fixed title
     * string and a null hint, so the layout's own hint stays.
     */
    public static FeedbackDialogFragment newInstance() {
        FeedbackDialogFragment f = new FeedbackDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_MESSAGEID, "");
        args.putString(KEY_REQUESTUID, MLRequest.getRequestId());
        args.putString(KEY_TITLE, "我要反馈");
        args.putString(KEY_HINT, null);
        f.setArguments(args);

        return f;
    }

    /**
     * Arguments are stored as given; a null hint keeps the layout's hint and the title is passed
     * straight to the alert builder.
     */
    public static FeedbackDialogFragment newInstance(String messageid, String requestUid,
                                                     String title, String hint) {
        FeedbackDialogFragment f = new FeedbackDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_MESSAGEID, messageid);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_HINT, hint);
        args.putString(KEY_REQUESTUID, requestUid);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog getDialog() {
        return super.getDialog();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String hint = getArguments().getString(KEY_HINT);
        // Application context, captured for the toast shown from the text watcher.
        final Context context = getActivity().getApplicationContext();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_commit, null);
        final EditText edit = (EditText) view.findViewById(R.id.etContent);
        // A null hint leaves the hint defined in the layout.
        if (hint != null) {
            edit.setHint(hint);
        }

        final AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismisses first, then reads both ids from the arguments and sends them
                        // with the typed text.
                        dismiss();
                        String messageid = getArguments().getString(KEY_MESSAGEID);
                        String requestUid = getArguments().getString(KEY_REQUESTUID);
                        commitContent(messageid, requestUid, edit.getText().toString());
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        // The submit button is fetched and disabled in the show callback, so the dialog opens with
        // it off until text is typed.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
            }
        });
        // Asks for the soft keyboard to be visible when the dialog opens.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Length limit read from resources; here it only decides when to show the warning toast.
        final int maxLength = getResources().getInteger(R.integer.commit_max_length);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Re-evaluated after every edit: empty text, including after deleting everything,
            // disables submit, and any text enables it. The warning fires only when the length
            // equals maxLength exactly. For example, with a limit of 200 it fires on reaching 200
            // characters and again on any later edit that leaves exactly 200.
            @Override
            public void afterTextChanged(Editable s) {
                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);

                if (TextUtils.isEmpty(s)) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                    if (s.length() == maxLength) {
                        Toast.makeText(context, getString(R.string.feedback_textview_max_length_hint),
                                Toast.LENGTH_SHORT).show();
                    }
                }


            }
        });
        return alert;
    }

    /**
     * With no network, only a network error toast is shown and nothing is sent. Otherwise the
     * server environment picks the URL: 0 uses FEEDBACK_URL, 1 STAGING_FEEDBACK_URL and 2
     * DEV_FEEDBACK_URL, while any other value leaves the URL empty.
     */
    private void commitContent(String messageid, String requestUid, String feedback) {
        Context context = getActivity().getApplicationContext();

        if (UiUtils.isNetworkAvailable()) {
            String url = "";

            switch (EyesApplication.getServerEvn()) {
                case 0 :
                    url = Constants.FEEDBACK_URL;
                    break;
                case 1 :
                    url = Constants.STAGING_FEEDBACK_URL;
                    break;
                case 2 :
                    url = Constants.DEV_FEEDBACK_URL;
                    break;
            }

            Log.i(TAG, "FeedbackDialogFragment=" + url);

            // Form fields sent with the post; versionCode is always the string form of the literal
            // 80.
            Bundle postData = new Bundle();
            postData.putString("requestUid", requestUid);
            postData.putString("messageId", messageid);
            postData.putString("feedback", feedback);
            postData.putString("versionCode", String.valueOf(80));

            // The success toast is posted to EyesApplication.uiHandler rather than shown directly
            // inside the callback; the error and failure callbacks show nothing.
            HttpUtils.postHttpTextAsyn(url, postData, new HttpUtils.HttpTextAdapter() {
                @Override
                public void onSuccess(String data) {
                    try {
                        EyesApplication.uiHandler.post(new Runnable() {
                            public void run() {
                                MLToast.showToast(R.string.commit_success);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseError(String errorMessage) {
                }

                @Override
                public void onFailed(String errorMessage) {
                }
            });
        } else {
            MLToast.showToast(R.string.network_exception);
        }
    }
}
