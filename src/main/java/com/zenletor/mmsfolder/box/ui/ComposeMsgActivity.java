/*
 * Lets the user type or pick recipients and a text, then sends it as one SMS per recipient.
 * Picking contacts starts ContactsSelectedActivity, whose result is appended to the recipients
 * field. The send button splits that field on commas and, for each number, sends the text and then
 * records a Sent box row. The activity closes after sending only when its intent carries a true
 * exit_on_sent extra.
 */
package com.zenletor.mmsfolder.box.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenletor.mmsfolder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a new text message to one or more recipients, picked from the contacts or typed,
 * separated by commas, and sends it as SMS.
 */
public class ComposeMsgActivity extends Activity {

    /**
     * Pairs the contacts picker's result with its request in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_CONTACTS = 1;
    // The result code ContactsSelectedActivity returns its "contacts" extra with.
    static final int RESULT_CONTACTS_SELECTED = 19;

    private EditText mRecipientsEditor;
    private EditText mTextEditor;

    /** The intent that opens the composer; thread 0 is a new message. */
    public static Intent createIntent(Context context, long threadId) {
        return new Intent(context, ComposeMsgActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        mRecipientsEditor = (EditText) findViewById(R.id.recipients_editor);
        mTextEditor = (EditText) findViewById(R.id.embedded_text_editor);
        findViewById(R.id.contacts_selector).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ComposeMsgActivity.this,
                        ContactsSelectedActivity.class), REQUEST_CODE_PICK_CONTACTS);
            }
        });
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must match, so backing out of the picker returns a different result code and
        // leaves the field unchanged.
        if (requestCode == REQUEST_CODE_PICK_CONTACTS && resultCode == RESULT_CONTACTS_SELECTED) {
            String recipients = mRecipientsEditor.getText().toString().trim();
            // Adds a separator only when the field has text that does not already end in a comma:
            // "5550100" plus picked "5550111" gives "5550100, 5550111", while "5550100," gives
            // "5550100,5550111"; sendMessage trims either form.
            if (recipients.length() > 0 && !recipients.endsWith(",")) {
                recipients += ", ";
            }
            mRecipientsEditor.setText(recipients + data.getStringExtra("contacts"));
        }
    }

    private void sendMessage() {
        List<String> numbers = new ArrayList<String>();
        // Trims each piece and drops blank ones, so " 5550100, ,5550111" yields two numbers.
        for (String number : mRecipientsEditor.getText().toString().split(",")) {
            if (number.trim().length() > 0) {
                numbers.add(number.trim());
            }
        }
        String text = mTextEditor.getText().toString();
        // With no number, or a text that is only whitespace, nothing is sent and a toast says why.
        if (numbers.isEmpty() || text.trim().length() == 0) {
            Toast.makeText(this, R.string.cannot_send_message_reason, Toast.LENGTH_LONG).show();
            return;
        }
        SmsManager smsManager = SmsManager.getDefault();
        for (String number : numbers) {
            // Each recipient gets a separate message; no sent or delivery intents are passed, so
            // the outcome is not reported back here.
            smsManager.sendTextMessage(number, null, text, null, null);
            // Recorded in the Sent box, as the device's own messaging app does.
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", text);
            values.put("date", System.currentTimeMillis());
            values.put("read", 1);
            getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
        }
        if (getIntent().getBooleanExtra("exit_on_sent", false)) {
            finish();
        }
    }
}
