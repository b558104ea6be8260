/*
 * Turns folder ids and list positions into selections over the complete-conversations view and
 * hands them to an AsyncQueryHandler. Before most requests it cancels any pending operation with
 * the same token, so only the latest request for that token answers. Folder-list changes run on
 * new threads against FolderProvider. Delete, rename and bulk delete then call refreshFolder with
 * the caller's token, so the updated list shows up in the handler's query callback. Static helpers
 * move a single message by updating its row in place: SMS rows get a new type and error_code,
 * other rows a new msg_box, and some target boxes also set the read flag.
 */
package com.zenletor.mmsfolder.box;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.Toast;

import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.box.ui.FolderMsgUtils;

import java.util.List;

/**
 * Builds query, delete and move operations on the combined SMS/MMS provider for folder views;
 * queries and deletes run through the supplied AsyncQueryHandler, so results arrive on its
 * callbacks. The user folders themselves are kept in FolderProvider.
 */
public class FolderUtils {
	
	/**
	 * Shared by every folder and locked-message query; the query parameter simple=true travels
	 * with each request to the provider.
	 */
	private static final Uri sAllMessageUri
		= Uri.parse("content://mms-sms/complete-conversations").buildUpon().appendQueryParameter(
        	"simple", "true").build();
	/**
	 * Cursor columns come back to the handler's callback in this order.
	 */
	private static final String[] FOLDER_PROJECTION = new String[] {
        "_id",
        "read",
        "msg_box",
        "type",
        "address",
        "body"
    };
	/**
	 * Read only by startQueryForDraft, which asks for the provider's default columns.
	 */
	private static final Uri sDraftMessageUri = Uri.parse("content://mms-sms/draft");
	
	/**
	 * Written to an SMS row's type column by moveMessageToTrash; as a target box in
	 * moveMessageToFolder and copyMessageToFavorites it clears the read flag.
	 */
	private static final int MESSAGE_TRASH = 6;
	
	private Context mContext;
	/**
	 * Receives every instance-level query and insert; the token the caller picks identifies the
	 * result in its callbacks.
	 */
	private AsyncQueryHandler mHandler;

	
	public FolderUtils(Context context, AsyncQueryHandler handler) {
		
		mContext = context;
		mHandler = handler;
	}
	
    /**
     * Matches rows whose type or msg_box equals folderId, which is concatenated straight into the
     * SQL text. For folderId 4 the selection widens to " (type=4 or msg_box =4 or type = 5 or type
     * = 6 ) ".
     */
    public void startQueryForFolder(final int token, final Object cookie, int folderId) {
        mHandler.cancelOperation(token);
        String mSelection = " (type=" + folderId + " or msg_box =" + folderId + ") ";
        if(folderId == 4){
        	mSelection = " (type=" + folderId + " or msg_box =" + folderId + " or type = 5 or type = 6 ) ";
        }
        mHandler.startQuery(token, cookie, sAllMessageUri, FOLDER_PROJECTION, mSelection, null, null);
    }
    
    /**
     * Passes a null selection, so every row of the view comes back.
     */
    public void startQueryForAllMessages(final int token, final Object cookie, int folderId) {
        mHandler.cancelOperation(token);
        
        mHandler.startQuery(token, cookie, sAllMessageUri, FOLDER_PROJECTION, null, null, null);
    }
    
    /**
     * Position 1 maps to box 1, 2 to 4, 3 to 2, 4 to 3 and 5 to 9; any other position keeps the
     * default 1. Position 2 therefore gives msgBox 4 and the same widened selection, with type 5
     * and 6, that startQueryForFolder builds.
     */
    public void startQueryForFolderAtPosition(final int token, final Object cookie, int position) {
        mHandler.cancelOperation(token);
        // map the UI category to the message box type
        int msgBox = 1;
        switch(position){
        	case 1:
        		msgBox = 1;
        		break;
        	case 2:
        		msgBox = 4;
        		break;
        	case 3:
        		msgBox = 2;
        		break;
        	case 4:
        		msgBox = 3;
        		break;
        	case 5:
        		msgBox = 9;
        		break;
        }
        String mSelection = " (type=" + msgBox + " or msg_box =" + msgBox + ") ";
        if(msgBox == 4){
        	mSelection = " (type=" + msgBox + " or msg_box =" + msgBox + " or type = 5 or type = 6 ) ";
        }
        mHandler.startQuery(token, cookie, sAllMessageUri, FOLDER_PROJECTION, mSelection, null, null);
    }
    
    /**
     * Unlike the other query starters, this one does not cancel an earlier operation with the same
     * token; cookie and projection are null.
     */
    public void startQueryForDraft(final int token) {
        mHandler.startQuery(token, null, sDraftMessageUri, null, null, null, null);
    }

    /**
     * Selects only locked rows of the folder; for folder 4 it adds type 5 but not type 6.
     * folderId, not cookie, is passed as the query cookie, so the completion callback receives it
     * as an Integer.
     */
    public static void startQueryHaveLockedMessages(
            AsyncQueryHandler handler, int token, Object cookie, int folderId) {
        handler.cancelOperation(token);
        String mSelection = "(locked=1) and (type="
                + folderId + " or msg_box =" + folderId + ") ";
        if(folderId == 4){
        	mSelection = "(locked=1) and (type=" + folderId + " or msg_box =" + folderId + " or type = 5) ";
        }
        handler.startQuery(token, folderId, sAllMessageUri, FOLDER_PROJECTION, mSelection, null,
                null);
    }
    
    /**
     * Deletes through the threads URI, using a selection built like the folder queries. When
     * deleteLockedMessages is false, locked=0 is appended: folderId 2 gives " (type=2 or msg_box
     * =2)  and (locked=0)". The deleted count arrives in the handler's delete callback.
     */
    public static void startDeleteAll(AsyncQueryHandler handler, int token,
            Object cookie, long folderId, boolean deleteLockedMessages) {
        handler.cancelOperation(token);
        String mSelection = " (type=" + folderId + " or msg_box =" + folderId + ") ";
        if(folderId == 4L){
        	mSelection = " (type=" + folderId + " or msg_box =" + folderId
        			+ " or type = 5) ";
        }
        String mLockedSelection = deleteLockedMessages ? mSelection : mSelection + " and (locked=0)";
        handler.startDelete(token, cookie, Telephony.Threads.CONTENT_URI, mLockedSelection, null);
    }
    
    /**
     * Reads _id and folder_name from FolderProvider ordered by _id, with no cancelOperation first.
     * deleteFolder, renameFolder and menuDeleteFolder each end here, so the handler receives the
     * list after their change.
     */
    public void refreshFolder(final int token){
        mHandler.startQuery(token, null, FolderProvider.CONTENT_URI,
                new String[] {"_id", "folder_name"}, null, null, "_id");
    }
    
    /**
     * The name is checked on the calling thread, which must be able to show a Toast; an illegal
     * name shows folder_name_error and inserts nothing. startInsert is itself asynchronous, so the
     * result comes to the handler's insert callback rather than through a refresh.
     */
    public void addFolder(final int token, final List<FolderInfo> folderInfoList, String folderName) {
    	final String mFolderName = folderName;
    	if(!FolderMsgUtils.isLegalFolderName(mFolderName, folderInfoList)){
    		Toast.makeText(mContext, mContext.getResources().getString(R.string.folder_name_error), Toast.LENGTH_LONG).show();
    		return;
    	}
    	new Thread(){
    		@Override
    		public void run(){
		        ContentValues mValues = new ContentValues();
		        mValues.put("folder_name", mFolderName);
		        mHandler.startInsert(token, null, FolderProvider.CONTENT_URI, mValues);
    		}
    	}.start();
    }
    
    /**
     * The delete runs synchronously on the new thread, and refreshFolder starts only after it
     * returns, so the refreshed list no longer holds the row.
     */
    public void deleteFolder(final int token, final int id, final String folderName) {
    	new Thread(){
    		@Override
    		public void run(){
    			mContext.getContentResolver().delete(FolderProvider.CONTENT_URI, "_id=?",
    					new String[] {String.valueOf(id)});
            	refreshFolder(token);
    		}
    	}.start();
    }
    
    /**
     * Runs the same name check as addFolder against the current list; the update then runs off the
     * calling thread and is followed by a refresh.
     */
    public void renameFolder(final int token, final List<FolderInfo> folderInfoList, int id, String name){
    	if(!FolderMsgUtils.isLegalFolderName(name, folderInfoList)){
    		Toast.makeText(mContext, mContext.getResources().getString(R.string.folder_name_error), Toast.LENGTH_LONG).show();
    		return;
    	}
    	new Thread(){
    		@Override
    		public void run(){
    	    	ContentValues mValues = new ContentValues();
    	    	mValues.put("folder_name", name);
    	    	mContext.getContentResolver().update(FolderProvider.CONTENT_URI, mValues, "_id=?",
    	    			new String[] {String.valueOf(id)});
    	    	refreshFolder(token);
    		}
    	}.start();
    	
    }
    
    /**
     * With 8 folders and 3 flags, firstUserFolder is 5 and flag i deletes folderInfoList index 5 +
     * i. Each delete is a separate provider call, and a single refresh follows all of them.
     */
    public void menuDeleteFolder(final int token, final List<FolderInfo> folderInfoList,
    		final List<Boolean> isFolderDeleteList){
    	new Thread(){
    		@Override
    		public void run(){
    	    	// The dialog lists the user folders, the last entries of folderInfoList, one flag each.
    	    	int firstUserFolder = folderInfoList.size() - isFolderDeleteList.size();
    	    	for(int i = 0; i < isFolderDeleteList.size(); i++){
    	    		if(isFolderDeleteList.get(i)){
    	    			mContext.getContentResolver().delete(FolderProvider.CONTENT_URI, "_id=?", new String[] {
    	    				String.valueOf(folderInfoList.get(firstUserFolder + i).getDBId())});
    	    		}
    	    	}
    	    	refreshFolder(token);
    		}
    	}.start();
    	
    }
    
	/**
	 * Returns true only when exactly one row changed; a null msgUri returns false without touching
	 * the provider. Target 2 or 4 sets read=1, 5 or 6 sets read=0, and any other box leaves read
	 * as it is.
	 */
	public static boolean moveMessageToFolder(Context context,
			Uri msgUri, int toFolder, int error) {
		if (msgUri == null) {
			return false;
		}
		
		boolean markAsUnread = false;
		boolean markAsRead = false;
		switch(toFolder) {
		case 2:
		case 4:
			markAsRead = true;
			break;
		case 5:
		case MESSAGE_TRASH:
			markAsUnread = true;
			break;
		}
		
		ContentValues values = new ContentValues(3);
		
		// The URI's authority decides the column: an sms URI stores the box in type plus
		// error_code, while any other authority stores it in msg_box and drops error.
		if(msgUri.getAuthority().equals("sms")){
			values.put("type", toFolder);
			values.put("error_code", error);
		}else{
			values.put("msg_box", toFolder);
		}
		if (markAsUnread) {
			values.put("read", 0);
		} else if (markAsRead) {
			values.put("read", 1);
		}
		
		return (1 == SqliteWrapper.update(context, context.getContentResolver(),
                msgUri, values, null, null));
	}

	/**
	 * read is always set to 1 here. An sms row gets type MESSAGE_TRASH whatever toFolder is; any
	 * other row gets msg_box toFolder.
	 */
	public static boolean moveMessageToTrash(Context context,
			Uri msgUri, int toFolder, int error) {
		if (msgUri == null) {
			return false;
		}
		boolean markAsUnread = false;
		boolean markAsRead = true;
		
		ContentValues values = new ContentValues(3);
		if(msgUri.getAuthority().equals("sms")){
			values.put("type", MESSAGE_TRASH);
			values.put("error_code", error);
		}else{
			values.put("msg_box", toFolder);
		}
		if (markAsUnread) {
			values.put("read", 0);
		} else if (markAsRead) {
			values.put("read", 1);
		}
		
		return (1 == SqliteWrapper.update(context, context.getContentResolver(),
                msgUri, values, null, null));
	}

	/**
	 * Performs the same in-place update as moveMessageToFolder, with the same read rules; no new
	 * row is inserted.
	 */
	public static boolean copyMessageToFavorites(Context context,
			Uri msgUri, int toFolder, int error) {
		if (msgUri == null) {
			return false;
		}
		
		boolean markAsUnread = false;
		boolean markAsRead = false;
		switch(toFolder) {
		case 2:
		case 4:
			markAsRead = true;
			break;
		case 5:
		case MESSAGE_TRASH:
			markAsUnread = true;
			break;
		}
		
		ContentValues values = new ContentValues(3);
		if(msgUri.getAuthority().equals("sms")){
			values.put("type", toFolder);
			values.put("error_code", error);
		}else{
			values.put("msg_box", toFolder);
		}
		if (markAsUnread) {
			values.put("read", 0);
		} else if (markAsRead) {
			values.put("read", 1);
		}
		
		return (1 == SqliteWrapper.update(context, context.getContentResolver(),
                msgUri, values, null, null));
	}
    
}
