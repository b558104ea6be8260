/*
 * Shows a list of message folders: five fixed base folders (inbox, outbox, sent, drafts, starred)
 * followed by user folders from a query, each with a message count. startAsyncQuery starts
 * asynchronous queries through FolderUtils, each tagged with a token.
 * ThreadListQueryHandler.onQueryComplete writes each result into the shared mFolderInfoList by
 * token, and FolderListAdapter redraws from that list. Refreshes are started by a ContentObserver
 * on the mms-sms provider, by onStart and onNewIntent, and by completed inserts, updates and
 * conversation deletes. Because the list has a header at position 0, list position p maps to
 * mFolderInfoList index p-1 in the click and context menu handlers.
 */
package com.zenletor.mmsfolder.box.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.box.FolderInfo;
import com.zenletor.mmsfolder.box.FolderUtils;
import com.zenletor.mmsfolder.data.Contact;
import com.zenletor.mmsfolder.data.Conversation;
import com.zenletor.mmsfolder.transaction.MessagingNotification;
import com.zenletor.mmsfolder.ui.ConversationList;
import com.zenletor.mmsfolder.ui.MessageUtils;
import com.zenletor.mmsfolder.ui.MessagingPreferenceActivity;
import com.zenletor.mmsfolder.ui.WarnOfStorageLimitsActivity;
import com.zenletor.mmsfolder.util.DraftCache;
import com.zenletor.mmsfolder.util.Recycler;

import java.util.ArrayList;
import java.util.List;

public class FolderListActivity extends ListActivity implements DraftCache.OnDraftChangedListener {
    
    private static final String TAG = "FolderListActivity";
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = false;
    
    
    /*** menu start ****/
    private static final String CHECKED_MESSAGE_LIMITS = "checked_message_limits";
    /**
     * Read in onStart with a default of true, so a missing key means folder mode; false hands off
     * to ConversationList and finishes this activity.
     */
    private static final String FOLDER_MODE = "pref_key_folder_mode";
    public static final int MENU_OPEN   = 0;
    public static final int MENU_ADD_FOLDER   = 7;
    public static final int MENU_DELETE_FOLDER_ALL   = 8;
    public static final int MENU_ABOUT   = 9;
    
    /**
     * These option menu ids reuse the context menu values 0, 1 and 3 above. That causes no clash
     * because option items are dispatched to onOptionsItemSelected and context items to
     * onContextItemSelected.
     */
    public static final int MENU_COMPOSE_NEW = 0;
    public static final int MENU_SEARCH = 1;
    public static final int MENU_DELETE_ALL = 3;
    public static final int MENU_PREFERENCES = 4;
    public static final int MENU_CLEAR = 1;
    public static final int MENU_DELETE_FOLDER = 2;
    public static final int MENU_FOLDER_RENAME = 3;
    /*** menu end ****/
    
    
    
    /*** message start ****/
    private static final int MESSAGE_INBOX = 1;
    /**
     * Box ids serve both as the FolderInfo ids of the base folders and as the box argument of the
     * folder queries. Their numeric order is not the list order; mBaseFolderIds fixes that order.
     */
    private static final int MESSAGE_SENTBOX = 2;
    private static final int MESSAGE_DRAFTBOX = 3;
    private static final int MESSAGE_OUTBOX = 4;
    private static final int MESSAGE_FAVORITESBOX = 9;
    /*** message end ****/
    
    /*** query start ***/  
    private static final int NEW_FOLDER_QUERY_TOKEN = 1701;
    /**
     * Every asynchronous query carries one of these tokens so onQueryComplete can tell which
     * folder a cursor belongs to; all token values differ from each other.
     */
    private static final int INBOX_QUERY_TOKEN = 1805;
    private static final int OUTBOX_QUERY_TOKEN = 1806;
    private static final int SENTBOX_QUERY_TOKEN = 1807;
    private static final int DRAFTBOX_QUERY_TOKEN = 1808;
    private static final int MYFOLDER_QUERY_TOKEN = 1809;
    private static final int FAVORITESBOX_QUERY_TOKEN = 1810;
    private static final int TRASHBOX_QUERY_TOKEN = 1812; 
    
    /**
     * Used by both delete flows. With a cookie, the result opens the confirmation dialog; without
     * one, each returned row is deleted at once.
     */
    private static final int HAVE_LOCKED_MESSAGES_TOKEN = 1802;
    
    /**
     * A completed delete with this token reinitialises conversations and notifications and then
     * recounts the folders.
     */
    private static final int DELETE_CONVERSATION_TOKEN = 1801;
    private static final int DELETE_OBSOLETE_THREADS_TOKEN = 1803;
    /*** query end ***/  

    
    private FolderObserver mFolderObserver;
    private Handler mFolderHandler;
    private ThreadListQueryHandler mQueryHandler;
    /**
     * Shared by the adapter and every query callback. Indices 0 to 4 hold the base folders in the
     * order built in onCreate, and later indices hold user folders in the order the folder query
     * returned them.
     */
    private List<FolderInfo> mFolderInfoList;
    /**
     * Parallel to mBaseFolderNames. mBaseFolderNames.length (5) is where user folders start in
     * mFolderInfoList, and the context menu and count code use it as that boundary.
     */
    private int[] mBaseFolderIds;
	private String[] mBaseFolderNames;
    private Handler mHandler;
    /**
     * Ad footer added after every folder row, so it never shifts folder positions.
     */
    View adView;
    private SharedPreferences mPrefs;
    
	private FolderListAdapter mAdapter;
	private FolderUtils mFolderUtils;
	private DialogUtils mDialogUtils;
	
	private String mAppTitle;
	
	
    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener =
        new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position counts the header row, so the header (position 0) gets no menu and
            // position p refers to mFolderInfoList.get(p-1); for example, position 1 is the inbox.
            if (info.position > 0 ) {
            	menu.add(0, MENU_OPEN, 0, R.string.menu_open);
            	// The numeric count is set by the base folder queries; Clear is offered only when
            	// it is above zero.
            	if (mFolderInfoList.get(info.position -1 ).getNumCount() > 0) {
            		menu.add(0, MENU_CLEAR, 0, R.string.menu_clear);
            	}	
            	// Delete and rename are offered only for user folders, the rows past the base folders.
            	if (info.position > mBaseFolderNames.length) {
            	    menu.add(0, MENU_DELETE_FOLDER, 0, R.string.menu_delete_folder);
                	menu.add(0, MENU_FOLDER_RENAME, 0, R.string.menu_rename);
            	}
            	
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView; it enables the title-bar spinner that
        // startAsyncQuery turns on and each query result turns off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.folder_list_screen);
        
        // Built on the main thread, so its completion callbacks are delivered there and may update
        // views.
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());

        // Kept so each query result can restore this title after startAsyncQuery switches it to
        // the refreshing text.
        mAppTitle = getResources().getString(R.string.app_label);
        setTitle(mAppTitle);
        
        ListView listView = getListView();
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.folder_header, listView, false);
        // The header is selectable and takes list position 0; clicking it composes a new message
        // (see openFolder). Its null data makes getSelectedItem return a non-FolderInfo for it.
        listView.addHeaderView(headerView, null, true);
        
        //for admob
        adView = inflater.inflate(R.layout.admob_view, listView, false);
        listView.addFooterView(adView, null, true);
        
        listView.setOnCreateContextMenuListener(mConvListOnCreateContextMenuListener);
        listView.setOnKeyListener(mThreadListKeyListener);
        
        AdView av = (AdView)adView.findViewById(R.id.adView2);
        av.loadAd(new AdRequest());
        
        //base folders
        mBaseFolderNames = new String[] {getResources().getString(R.string.inbox), 
                getResources().getString(R.string.outbox),
                getResources().getString(R.string.sentbox), 
                getResources().getString(R.string.draftbox),
                getResources().getString(R.string.starred),
        };
        // This order must match mBaseFolderNames, the fixed indices in onQueryComplete (0 inbox, 1
        // outbox, 2 sent, 3 drafts, 4 starred) and the icon order in FolderListAdapter.
        mBaseFolderIds = new int[] {MESSAGE_INBOX, MESSAGE_OUTBOX, MESSAGE_SENTBOX, 
        		MESSAGE_DRAFTBOX, MESSAGE_FAVORITESBOX};
		mFolderInfoList = new ArrayList<FolderInfo>();
		FolderInfo folder = null;
		//create new folder info
		int mFolderLength = mBaseFolderNames.length;
		// Fills indices 0 to 4 once; later refreshes only replace the entries after them.
		for(int i=0;i<mFolderLength;i++){
			folder = new FolderInfo(mBaseFolderIds[i], mBaseFolderNames[i]);
			mFolderInfoList.add(folder);
		}
		//for folder
		initListAdapter();
		// Both helpers get mQueryHandler, so any work they start on it reports back to
		// ThreadListQueryHandler.
		mFolderUtils = new FolderUtils(this, mQueryHandler);
		mDialogUtils = new DialogUtils(this, mQueryHandler);
		
		//for folder Observer
		mHandler = new Handler();
		// Runs on the main thread and turns every FOLDER_CHANGE into a full refresh.
		mFolderHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
		            case FolderObserver.FOLDER_CHANGE:
		            	startAsyncQuery();
		            break;
	            }
	           
	        }

		};
		mFolderObserver = new FolderObserver(mFolderHandler);
		// Registered with descendants included, so a change anywhere under this URI triggers a
		// refresh.
		getContentResolver().registerContentObserver(Uri.parse("content://mms-sms"), true, mFolderObserver);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
  
        // for message limits
        boolean checkedMessageLimits = mPrefs.getBoolean(CHECKED_MESSAGE_LIMITS, false);
        // Runs the storage check only until the flag is stored; the check writes the flag itself.
        // mHandler is created above because the check posts to it.
        if (!checkedMessageLimits) {
            runOneTimeStorageLimitCheckForLegacyMessages();
        }
    }
    
    private void initListAdapter() {
		
		// The adapter reads mFolderInfoList directly, so the base folders must already be in the
		// list.
		mAdapter = new FolderListAdapter(this);
		
		setListAdapter(mAdapter);
	}
    
    /**
     * If auto delete is already on, the check is only recorded. Otherwise a background thread asks
     * Recycler whether any thread is over the limit: if so, the warning screen opens 2000 ms later
     * through mHandler on the main thread; if not, auto delete is switched on. Either way, the
     * checked flag is then written on the UI thread.
     */
    public synchronized  void runOneTimeStorageLimitCheckForLegacyMessages() {
        if (Recycler.isAutoDeleteEnabled(this)) {
            markCheckedMessageLimit();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                if (Recycler.checkForThreadsOverLimit(FolderListActivity.this)) {
                    // Dang, message limit reached, and we need to warn the user. Since this
                    // is part of the app initialization, we have to post a message that
                    // will pop up a dialog.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(FolderListActivity.this,
                                    WarnOfStorageLimitsActivity.class);
                            startActivity(intent);
                        }
                    }, 2000);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putBoolean(Recycler.AUTO_DELETE, true);
                            editor.commit();  // Do this immediately!
                        }
                    });
                }
                // Even if there are threads over the limit, set the flag to true here. The
                // user will be shown the limits warning dialog the first time the lauch
                // ConversationList. He can use the dialog's button to go to settings or turn off
                // the feature and delete old messages. At this point, we don't want to check for
                // threads over the limit again because that will stutter the main thread and
                // there's no need to.
                runOnUiThread(new Runnable() {
                    public void run() {
                        markCheckedMessageLimit();
                    }
                });
            }
        }).start();
    }

    /**
     * commit writes synchronously, so the flag is stored before this returns.
     */
    private void markCheckedMessageLimit() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(CHECKED_MESSAGE_LIMITS, true);
        editor.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handle intents that occur after the activity has already been created.
        startAsyncQuery();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When folder mode is off, this activity finishes and ConversationList takes over the
        // launch.
        boolean isFolderMode = mPrefs.getBoolean(FOLDER_MODE, true);
        if(!isFolderMode) {
            Intent boxIntent = new Intent(this, ConversationList.class);
            startActivity(boxIntent);
            this.finish();
        }
        // Clears the new-message notification each time the folder list comes to the front.
        MessagingNotification.cancelNotification(getApplicationContext(), MessagingNotification.NOTIFICATION_ID);
        // Refresh the folder counts when navigating back.
        startAsyncQuery();

        // The contact cache is invalidated only while Conversation is not loading threads.
        if (!Conversation.loadingThreads()) {
            Contact.invalidateCache();
        }
        

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the provider would keep notifying
        // this activity's handler after the activity is destroyed.
        getContentResolver().unregisterContentObserver(mFolderObserver);
        super.onDestroy();
    }

    /**
     * Posts to the query handler, whose looper is the main thread's, and only logs when the
     * Mms:app tag is verbose.
     */
    public void onDraftChanged(final long threadId, final boolean hasDraft) {
        mQueryHandler.post(new Runnable() {
            public void run() {
                if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
                    log("onDraftChanged: threadId=" + threadId + ", hasDraft=" + hasDraft);
                }
                
            }
        });
    }

    /**
     * Receives every result started on mQueryHandler, keyed by token; the fixed base folder
     * indices it writes depend on the order set in onCreate.
     */
    private final class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	// Each result restores the app title set before startAsyncQuery; the spinner is turned
        	// off inside each branch.
        	FolderListActivity.this.setTitle(mAppTitle);
            switch (token) {
            case NEW_FOLDER_QUERY_TOKEN:
            	// The user folders are collected first; columns 0 and 1 hold the id and name, and
            	// a null cursor yields an empty list.
            	List<FolderInfo> tmpFolderInfoList = new ArrayList<FolderInfo>();
                if(cursor != null){
    			FolderInfo folder = null;
    		    while (cursor.moveToNext()) {
    		    	//1.id 2 name
    		    	folder = new FolderInfo(cursor.getInt(0), cursor.getString(1));
    		    	tmpFolderInfoList.add(folder);
    		    }
                }
                // Keeps the five base folders at the front and replaces every user folder with the
                // rows just read, in the same list.
                mFolderInfoList.subList(mBaseFolderNames.length, mFolderInfoList.size()).clear();
                mFolderInfoList.addAll(tmpFolderInfoList);
  			    mAdapter.notifyDataSetChanged();
  			    getListView().setAdapter(mAdapter);
  			    setProgressBarIndeterminateVisibility(false);
  			    
  			  int folderListLength = mFolderInfoList.size();
  			    // After the user folders are replaced, each one gets its own count query, passing
  			    // its list index and folder id.
  			    if (mFolderInfoList.size() > mBaseFolderNames.length) {
            	    for(int i=mBaseFolderNames.length; i<folderListLength; i++) {
            	        int type = mFolderInfoList.get(i).getId();
    	                mFolderUtils.startQueryForAllMessages(MYFOLDER_QUERY_TOKEN, i, type);
            	    }
  			    }

                break;
            case INBOX_QUERY_TOKEN:
            	if(cursor != null){
            		// Counts rows whose read column is 0. Example: 10 rows with 3 unread shows
            		// "3/10", and 10 rows with none unread shows "10". A row whose read column
            		// cannot be read is logged and left out of the unread tally.
            		int noRead = 0;
            	    while (cursor.moveToNext()) {
	                    try {
	                        int readVar = cursor.getInt(cursor
	                                .getColumnIndex("read"));
	                        if (readVar == 0) {
	                             noRead++;
	                        }
	                    } catch (Exception e) {
	                        Log.v("exception:", e.getMessage());
	                    }
            	    }
            	    if (noRead == 0) {
            	        mFolderInfoList.get(0).setCount(cursor.getCount() + "");
            	    } else {
            	        mFolderInfoList.get(0).setCount(noRead + "/" + cursor.getCount());
            	    }
            	    // The plain total is kept as a number as well; the context menu uses it to
            	    // decide whether Clear is offered.
            	    mFolderInfoList.get(0).setNumCount(cursor.getCount());
    			    mAdapter.notifyDataSetChanged();
    			    getListView().setAdapter(mAdapter);
    			    setProgressBarIndeterminateVisibility(false);
            	}
            break;
            case OUTBOX_QUERY_TOKEN:
            	if(cursor != null){
            	// Index 1 is the outbox by the order of mBaseFolderIds, not by the value of
            	// MESSAGE_OUTBOX.
            	mFolderInfoList.get(1).setCount(cursor.getCount() + "");
            	mFolderInfoList.get(1).setNumCount(cursor.getCount());
			    mAdapter.notifyDataSetChanged();
			    getListView().setAdapter(mAdapter);
			    setProgressBarIndeterminateVisibility(false);
            	}
            break;
            case SENTBOX_QUERY_TOKEN:
            	if(cursor != null){
            	mFolderInfoList.get(2).setCount(cursor.getCount() + "");
            	mFolderInfoList.get(2).setNumCount(cursor.getCount());
			    mAdapter.notifyDataSetChanged();
			    getListView().setAdapter(mAdapter);
			    setProgressBarIndeterminateVisibility(false);
            	}
            break;
            case DRAFTBOX_QUERY_TOKEN:
            	if(cursor != null){
            	mFolderInfoList.get(3).setCount(cursor.getCount() + "");
            	mFolderInfoList.get(3).setNumCount(cursor.getCount());
			    mAdapter.notifyDataSetChanged();
			    getListView().setAdapter(mAdapter);
			    setProgressBarIndeterminateVisibility(false);
            	}
            break;
            case FAVORITESBOX_QUERY_TOKEN:
                if(cursor != null){
                    mFolderInfoList.get(4).setCount(cursor.getCount() + "");
                    mFolderInfoList.get(4).setNumCount(cursor.getCount());
                    mAdapter.notifyDataSetChanged();
                    getListView().setAdapter(mAdapter);
                    setProgressBarIndeterminateVisibility(false);
                }
            break;
            case MYFOLDER_QUERY_TOKEN:
            	// Each completed user-folder query first resets every user folder count to "0",
            	// then tallies only this cursor's rows. A row counts for the first user folder
            	// whose id equals its type or its msg_box. Only indices from 5 on are checked, so
            	// a row with type 12 and msg_box 1 adds to a user folder with id 12, never to the
            	// inbox.
            	int listLength = mFolderInfoList.size();
            	for(int i=mBaseFolderNames.length;i<listLength;i++) {
                      mFolderInfoList.get(i).setCount("0");
                  }
            	if(cursor != null){
            	    while (cursor.moveToNext()) {
            	        int tmpType = cursor.getInt(cursor
                                .getColumnIndex("type"));
            	        int tmpMsgBox = cursor.getInt(cursor
            	                .getColumnIndex("msg_box"));
            	        for(int i=mBaseFolderNames.length; i<mFolderInfoList.size(); i++){
            	            if((tmpType == mFolderInfoList.get(i).getId()) 
            	                    || (tmpMsgBox == mFolderInfoList.get(i).getId())) {
            	                // Counts are stored as strings, so the current value is parsed,
            	                // incremented and written back; for example, "2" becomes "3".
            	                mFolderInfoList.get(i).setCount(Integer.parseInt(mFolderInfoList.get(i).getCount())+1 +"");
                            break;
                            }
                        }
                    }
            	   
    			    mAdapter.notifyDataSetChanged();
    			    getListView().setAdapter(mAdapter);
    			    setProgressBarIndeterminateVisibility(false);
    			    
            	}
            break;
            case HAVE_LOCKED_MESSAGES_TOKEN:
                // The Delete key's query carries the folder id as its cookie: ask first.
                if (cookie != null) {
                    // The delete-locked checkbox is shown only when this cursor returned rows.
                    confirmDeleteThreadDialog(new DeleteFolderMessagesListener((Integer) cookie,
                            mQueryHandler, FolderListActivity.this), true,
                            cursor != null && cursor.getCount() > 0, FolderListActivity.this);
                } else if(cursor != null){
                    // Without a cookie, every returned row is deleted right away on this thread. A
                    // nonzero column 2 selects the MMS URI and otherwise the SMS URI, with the
                    // column 0 id appended.
                    Uri mDeleteUri;
                    while (cursor.moveToNext()) {
                        //delete all item
                        if(0 != cursor.getLong(2)) {
                            mDeleteUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cursor.getLong(0));
                        } else {
                            mDeleteUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cursor.getLong(0));
                        }
                        SqliteWrapper.delete(FolderListActivity.this,
                            FolderListActivity.this.getContentResolver(),
                            mDeleteUri, null, null);
                    }
                }
            break;
            default:
                Log.e(TAG, "onQueryComplete called with unknown token " + token);
            }
            // The cursor is closed here for every token, so no branch may keep it past this
            // callback.
            if (cursor != null) {
                cursor.close();
            }

        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {
            case DELETE_CONVERSATION_TOKEN:
                // Reloads conversation state and refreshes the new-message and send-failed
                // notifications before recounting.
                Conversation.init(FolderListActivity.this);

                MessagingNotification.nonBlockingUpdateNewMessageIndicator(
                		FolderListActivity.this, false, false);
                MessagingNotification.updateSendFailedNotification(FolderListActivity.this);
                startAsyncQuery();
                break;
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            // Any completed update or insert, whatever its token, triggers a full recount.
            startAsyncQuery();
        }

		@Override
		protected void onInsertComplete(int token, Object cookie, Uri uri) {
			startAsyncQuery();

		}
        
    }
    
    
    
    /**
     * Asks FolderUtils for the user folder list and the inbox, outbox, sent, drafts and starred
     * counts. Each result arrives in onQueryComplete under its token, and the folder list result
     * in turn starts one count query per user folder. A SQLiteException thrown while starting is
     * passed to SqliteWrapper.checkSQLiteException.
     */
    private void startAsyncQuery() {
        try {
            // The refreshing title and the spinner stay until the first result comes back.
            setTitle(getString(R.string.refreshing));
            setProgressBarIndeterminateVisibility(true);
            
            mFolderUtils.refreshFolder(NEW_FOLDER_QUERY_TOKEN);

            mFolderUtils.startQueryForFolder(INBOX_QUERY_TOKEN, null, MESSAGE_INBOX);
            mFolderUtils.startQueryForFolder(OUTBOX_QUERY_TOKEN, null, MESSAGE_OUTBOX);
            mFolderUtils.startQueryForFolder(SENTBOX_QUERY_TOKEN, null, MESSAGE_SENTBOX);

            mFolderUtils.startQueryForDraft(DRAFTBOX_QUERY_TOKEN);
    
            mFolderUtils.startQueryForFolder(FAVORITESBOX_QUERY_TOKEN, null, MESSAGE_FAVORITESBOX);

        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(this, e);
        }        
    }


    /**
     * The ListView wraps this adapter with the header and footer, so adapter positions start at
     * the first folder, one less than the ListView positions used in the click handlers.
     */
    class FolderListAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	private Bitmap mUserFolderIcon;
    	private Bitmap[] mIcons;//0 : Inbox ,1 : outbox, 2 : sentbox, 3 : draftbox, 4 : starred
    	
    	public FolderListAdapter(Context context){
    		mInflater = LayoutInflater.from(context);
            
    		// All icons are decoded once when the adapter is built and shared by every row.
    		mUserFolderIcon = BitmapFactory.decodeResource(
    	    		context.getResources(),R.drawable.ic_sms_mms_delivered);
    		// Indices 0 to 4 follow the base folder order; user folders get mUserFolderIcon.
    		mIcons = new Bitmap[6];
    		mIcons[0] = 
	    		BitmapFactory.decodeResource(
	    	    		context.getResources(),R.drawable.ic_list_inbox);
	    	mIcons[1] = 
	    	    	BitmapFactory.decodeResource(
	    	    			context.getResources(),R.drawable.ic_list_outbox);
	    	mIcons[2] = 
	    	    	BitmapFactory.decodeResource(
	    	    			context.getResources(),R.drawable.ic_list_sent);
	    	mIcons[3] = 
	    	    	BitmapFactory.decodeResource(
	    	    			context.getResources(),R.drawable.ic_list_drafts);
    		mIcons[4] =
                BitmapFactory.decodeResource(
                    context.getResources(),R.drawable.ic_list_starred);
    	}
    	
		public int getCount() {
			return mFolderInfoList.size();
		}

		public Object getItem(int position) {
			return mFolderInfoList.get(position);
		}

		/**
		 * Item ids are list indices.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row view and its FolderListItem holder when convertView is given, so
		 * findViewById runs only for new rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderListItem holder;
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.folder_list_item, null);

	            holder = new FolderListItem();
	            holder.text = (TextView) convertView.findViewById(R.id.folder_name);
	            holder.icon = (ImageView) convertView.findViewById(R.id.folder_icon);
	            holder.count = (TextView) convertView.findViewById(R.id.folder_count);
	            convertView.setTag(holder);
	        } else {
	            holder = (FolderListItem) convertView.getTag();
	        }
	        
	        // Positions 0 to 4 take the base folder icon with the same index, and every later row
	        // shares mUserFolderIcon.
	        holder.icon.setImageBitmap(position < mBaseFolderNames.length ? mIcons[position] : mUserFolderIcon);
	        holder.text.setText(mFolderInfoList.get(position).getFolderName());
	        // The count string is shown in brackets, for example "( 3/10 )" for an inbox with
	        // unread messages.
	        holder.count.setText("( "+mFolderInfoList.get(position).getCount()+" )");
			return convertView;
		}
		
		private class FolderListItem {
			TextView text;
	        ImageView icon;
	        TextView count;
	    }
    	
    }
    
    
    /**
     * Because its handler is passed to super, onChange runs on that handler's thread and forwards
     * each change as FOLDER_CHANGE.
     */
    class FolderObserver extends ContentObserver{
        static final int FOLDER_CHANGE = 0;
        Handler mHandle;
        
        public FolderObserver(Handler h) {
            super(h);
            mHandle = h;
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mHandle.sendEmptyMessage(FOLDER_CHANGE);
        }

        
    }


@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is rebuilt each time it is shown, so clearing it first avoids duplicate items.
    menu.clear();
   
    menu.add(0, MENU_COMPOSE_NEW, 0, R.string.menu_compose_new).setIcon(
            17301938);
    menu.add(0, MENU_SEARCH, 0, android.R.string.search_go).setIcon(
            android.R.drawable.ic_menu_search).setAlphabeticShortcut(SearchManager.MENU_KEY);
    menu.add(0, MENU_ADD_FOLDER, 0, R.string.add_folder);
    menu.add(0, MENU_DELETE_FOLDER_ALL, 0, R.string.menu_delete_folder);
    menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(
            android.R.drawable.ic_menu_preferences);
   
    menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(
            android.R.drawable.ic_dialog_alert);
    return true;
}

@Override
public boolean onSearchRequested() {
    // Opens the search UI with no initial query and without global search.
    startSearch(null, false, null, false);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
       
        case MENU_COMPOSE_NEW:
            createNewMessage();
            break;
        case MENU_SEARCH:
            onSearchRequested();
            break;
        case MENU_ABOUT:
            aboutDialog();
            break;
        case MENU_ADD_FOLDER:
            // DialogUtils gets the shared folder list and the folder-list token for the dialog it
            // shows.
            mDialogUtils.showAddFolderDialog(NEW_FOLDER_QUERY_TOKEN,mFolderInfoList);
            break;
        case MENU_DELETE_FOLDER_ALL:
            mDialogUtils.showMenuDeleteFolderDialog(NEW_FOLDER_QUERY_TOKEN,mFolderInfoList);
            break;
        case MENU_DELETE_ALL:
            break;
        case MENU_PREFERENCES:
        {
            Intent intent = new Intent(this, MessagingPreferenceActivity.class);
            // Request code -1 means no result is expected back.
            startActivityIfNeeded(intent, -1);
            break;
        }
        default:
            return true;
    }
    return false;
}

private void aboutDialog() {
    // Builds a fixed 200 by 150 pixel text view whose contact text Linkify.ALL makes clickable,
    // shown in an OK-only dialog.
    TextView aboutText = new TextView(this);
    aboutText.setAutoLinkMask(Linkify.ALL);
    aboutText.setHeight(200);
    aboutText.setWidth(150);
    aboutText
            .setText("\n\n\n Email: contact@mail.example\n\n\nTwitter: @sample_user");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(aboutText);
    builder.setPositiveButton(android.R.string.ok, null);
    builder.show();

}

@Override
protected void onListItemClick(ListView l, View v, int position, long id) {

    // position is the ListView position, so the header row counts as 0.
    openFolder(position);
}

private void openFolder(int position) {
    // Position 0 is the header row.
    if (position == 0) {// create new msg
        createNewMessage();
    } else {
        Intent intent = new Intent(FolderListActivity.this,FolderMsgListActivity.class);
        Bundle bundle = new Bundle();
        // Example: position 1 opens index 0, the inbox, with its base folder id as "type";
        // position 6 opens the first user folder with its own id.
        if(position <= mBaseFolderNames.length){
            bundle.putInt("type", mFolderInfoList.get(position-1).getBaseFolderId());
        } else {
            bundle.putInt("type", mFolderInfoList.get(position-1).getId());
        }
        bundle.putString("title", mFolderInfoList.get(position-1).getFolderName());
        intent.putExtras(bundle);
		startActivity(intent);
    }
}

private void createNewMessage() {//create new sms message
	Intent intent = ComposeMsgActivity.createIntent(FolderListActivity.this, 0);
	intent.putExtra("exit_on_sent", true);
	intent.setClassName(FolderListActivity.this, 
			"com.zenletor.mmsfolder.box.ui.ComposeMsgActivity");
	startActivity(intent);
}

@Override
public boolean onContextItemSelected(MenuItem item) {

    // info.position includes the header, which is why each list read below uses position-1.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
        case MENU_OPEN: {
            openFolder(info.position);
            break;
        }
        case MENU_CLEAR: {
            // The clear query maps the row position to the folder's box.
            confirmDeleteMultiDialog(new DeleteMultiMessagesListener(this,info.position), true);
            break;
        }
        case MENU_DELETE_FOLDER:{
            // The folder is identified by its database id together with its name for the dialog.
            mDialogUtils.showDeleteFolderDialog(NEW_FOLDER_QUERY_TOKEN, 
                    mFolderInfoList.get(info.position-1).getDBId(),mFolderInfoList.get(info.position-1).getFolderName());
            break;
        }
        case MENU_FOLDER_RENAME:
            mDialogUtils.showRenameFolderDialog(NEW_FOLDER_QUERY_TOKEN,mFolderInfoList, 
                    mFolderInfoList.get(info.position-1).getDBId(),mFolderInfoList.get(info.position-1).getFolderName());
        default:
            break;
    }
    return super.onContextItemSelected(item);
}

/**
 * Shows a spinner, then starts the locked-message query for the clicked row from a new thread. The
 * spinner is dismissed once the query has been started, and the null-cookie result then deletes
 * each returned row in onQueryComplete.
 */
private class DeleteMultiMessagesListener implements DialogInterface.OnClickListener {
    private ProgressDialog mProgressDialog;
    private int mPosition;
    
    public DeleteMultiMessagesListener(Context context,  int position) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPosition = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        mProgressDialog.show();
        
        new Thread(){
            public void run() {
                mFolderUtils.startQueryForFolderAtPosition(HAVE_LOCKED_MESSAGES_TOKEN, null, mPosition);
                mProgressDialog.dismiss();
                
            };
        }.start();        
    }
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
}

public static void confirmDeleteFolderMessages(long folderId, AsyncQueryHandler handler) {
    // Starts the locked-message query for one folder id, narrowed to int; its result returns to
    // the given handler under HAVE_LOCKED_MESSAGES_TOKEN.
    FolderUtils.startQueryHaveLockedMessages(handler, HAVE_LOCKED_MESSAGES_TOKEN, null, (int) folderId);
}

/**
 * deleteAll picks the message text, and hasLockedMessages decides whether the delete-locked
 * checkbox is shown. When it is shown, the listener's flag starts at the checkbox state and
 * follows each click, so Delete acts on the last choice. When it is hidden, the flag keeps its
 * value, which is false on a new listener.
 */
public static void confirmDeleteThreadDialog(final DeleteFolderMessagesListener listener, boolean deleteAll,
        boolean hasLockedMessages, Context context) {
    View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
    TextView msg = (TextView)contents.findViewById(R.id.message);
    msg.setText(deleteAll
                    ? R.string.confirm_delete_all_conversations
                    : R.string.confirm_delete_conversation);
    final CheckBox checkbox = (CheckBox)contents.findViewById(R.id.delete_locked);
    if (!hasLockedMessages) {
        checkbox.setVisibility(View.GONE);
    } else {
        listener.setDeleteLockedMessage(checkbox.isChecked());
        checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.setDeleteLockedMessage(checkbox.isChecked());
            }
        });
    }

    new AlertDialog.Builder(context)
            .setTitle(R.string.confirm_dialog_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(true)
            .setPositiveButton(R.string.delete, listener)
            .setNegativeButton(R.string.no, null)
            .setView(contents)
            .show();
}

/**
 * Plain confirmation: Delete runs the listener, and No or cancelling only dismisses.
 */
private void confirmDeleteMultiDialog(DialogInterface.OnClickListener listener, boolean locked){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.delete);
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setCancelable(true);
    builder.setMessage(R.string.confirm_delete_folder_message);
    builder.setPositiveButton(R.string.delete, listener);
    builder.setNegativeButton(R.string.no, null);
    builder.show();
}

/**
 * Deletes all messages whose type or msg_box equals mFolderId, after the read report is handled.
 */
public static class DeleteFolderMessagesListener implements DialogInterface.OnClickListener {
    private final long mFolderId;
    private final Context mContext;
    private boolean mDeleteLockedMessages;

    public DeleteFolderMessagesListener(long folderId, AsyncQueryHandler handler, Context context) {
        mFolderId = folderId;
        mContext = context;
    }

    /**
     * Decides whether the delete below also removes locked messages; false by default.
     */
    public void setDeleteLockedMessage(boolean deleteLockedMessages) {
        mDeleteLockedMessages = deleteLockedMessages;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // 129: read status "deleted without being read"
        MessageUtils.handleReadReport(mContext, mFolderId,
                129, new Runnable() {
                    public void run() {
                        // Example: folder 2 gives " (type=2 or msg_box =2) ", and the outbox also
                        // matches type 5. Unless locked messages were chosen, " and (locked=0)" is
                        // appended so locked rows survive the delete.
                        String mSelection = " (type="+mFolderId+" or msg_box ="+mFolderId +") ";
                        if(mFolderId == MESSAGE_OUTBOX) {
                            mSelection = " (type="+mFolderId+" or msg_box ="+mFolderId +" or type = 5) ";
                        }
                        String mDeleteLocked = " and (locked=0)";
                        String selection =  mDeleteLockedMessages ? mSelection : mSelection + mDeleteLocked;
                        SqliteWrapper.delete(mContext,mContext.getContentResolver(),
                                Uri.parse("content://mms-sms/complete-conversations").buildUpon()
                                        .appendQueryParameter("simple", "true").build(),selection,null);
                    }
                });
    }
}


private void log(String format, Object... args) {
    // Formats first, then prefixes the current thread id so main-thread and worker-thread logs can
    // be told apart.
    String s = String.format(format, args);
    Log.d(TAG, "[" + Thread.currentThread().getId() + "] " + s);
    
}
private final View.OnKeyListener mThreadListKeyListener = new View.OnKeyListener() {
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    Object folder = FolderListActivity.this.getListView().getSelectedItem();
                    // Only folder rows hold a FolderInfo; the header and the ad footer are skipped.
                    if (folder instanceof FolderInfo) {
                        confirmDeleteFolderMessages(((FolderInfo) folder).getId(), mQueryHandler);
                    }
                    // The Delete key is consumed even when no folder row is selected.
                    return true;
            }
        }
        return false;
    }
};

}
