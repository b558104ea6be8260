package com.zenletor.mmsfolder.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation of the telephony provider: the other party and the latest text.
 * init loads the conversations list in the background.
 */
public class Conversation {

    private static volatile boolean sLoadingThreads;
    private static List<Conversation> sConversations = new ArrayList<Conversation>();

    private final String mAddress;
    private final String mSnippet;

    private Conversation(String address, String snippet) {
        mAddress = address;
        mSnippet = snippet;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** True while init is loading the conversations list. */
    public static boolean loadingThreads() {
        return sLoadingThreads;
    }

    public static void init(Context context) {
        init(context, null);
    }

    /**
     * Loads the conversations list off the UI thread, then runs onLoaded, when given, on the UI
     * thread.
     */
    public static void init(final Context context, final Runnable onLoaded) {
        sLoadingThreads = true;
        new Thread() {
            @Override
            public void run() {
                List<Conversation> conversations = new ArrayList<Conversation>();
                Cursor cursor = context.getContentResolver().query(Telephony.Threads.CONTENT_URI,
                        new String[] {"address", "snippet"}, null, null, "date DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        conversations.add(new Conversation(cursor.getString(0), cursor.getString(1)));
                    }
                    cursor.close();
                }
                synchronized (Conversation.class) {
                    sConversations = conversations;
                }
                sLoadingThreads = false;
                if (onLoaded != null) {
                    new Handler(Looper.getMainLooper()).post(onLoaded);
                }
            }
        }.start();
    }

    /** The conversations as the last init loaded them. */
    public static synchronized List<Conversation> getAll() {
        return sConversations;
    }
}
