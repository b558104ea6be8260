/*
 * Shows the folder dialogs for adding, deleting, renaming and multi-deleting, and wires each OK
 * button to an inner listener that holds the dialog's arguments and calls the matching FolderUtils
 * method. That FolderUtils is built from the same context and handler, so the token passed in
 * comes back on that handler when the change or refresh completes. For multi-delete, the names
 * from index 5 on and a parallel Boolean list are built together. The list view's clicks and the
 * OK listener share that Boolean list, and FolderUtils maps its positions back to folderInfoList
 * by offset. Cancel buttons have no listener and simply dismiss.
 */
package com.zenletor.mmsfolder.box.ui;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.box.FolderInfo;
import com.zenletor.mmsfolder.box.FolderUtils;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {
	
	/**
	 * Shared by all four listener classes, which are inner classes and reach it through the
	 * enclosing instance.
	 */
	private FolderUtils mFolderUtils;
	private Context mContext;
	
	public DialogUtils(Context context, AsyncQueryHandler handler) {
		
		mFolderUtils = new FolderUtils(context, handler);
		mContext = context;
	}
	
	public void showAddFolderDialog(final int token, final List<FolderInfo> folderInfo) {
		
    	View mTextEntryView = LayoutInflater.from(mContext).inflate(R.layout.add_folder_dialog, null);
    	EditText mFolderNameView = (EditText)mTextEntryView.findViewById(R.id.folder_name);
    	// Pre-filled with a default name; the listener reads whatever the field holds when OK is
    	// pressed.
    	mFolderNameView.setText(R.string.new_folder);
		
    	AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
    	mBuilder.setTitle(R.string.new_folder_name);
    	mBuilder.setView(mTextEntryView);
    	// The name is validated later, in FolderUtils.addFolder, so an illegal name still closes
    	// this dialog and then shows a Toast.
    	mBuilder.setPositiveButton(android.R.string.ok, new AddFolderListener(token, folderInfo, mFolderNameView));
    	mBuilder.setNegativeButton(android.R.string.cancel, null);
    	mBuilder.show();
	}
	
	/**
	 * folderName appears only in the title and is handed on; the row itself is deleted by id.
	 */
	public void showDeleteFolderDialog(final int token, final int id, String folderName) {
		
    	DeleteFolderListener mDeleteFolderListener = new DeleteFolderListener(token, id, folderName);
    	
    	AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
    	mBuilder.setTitle(mContext.getResources().getString(R.string.menu_delete_folder) + " " + folderName);
    	mBuilder.setPositiveButton(android.R.string.ok, mDeleteFolderListener);
    	mBuilder.setNegativeButton(android.R.string.cancel, null);
    	mBuilder.show();
	}
	
	public void showRenameFolderDialog(int token, List<FolderInfo> folderInfoList , int id , String name) {
		
    	View mTextEntryView = LayoutInflater.from(mContext).inflate(R.layout.add_folder_dialog, null);
    	EditText mFolderName = (EditText)mTextEntryView.findViewById(R.id.folder_name);
    	mFolderName.setText(name);
    	
    	// Holds the EditText rather than its text, so the edited name is what gets saved.
    	RenameFolderListener mRenameFolderListener = new RenameFolderListener(token, folderInfoList, id, mFolderName);
    	
    	AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
    	mBuilder.setTitle(R.string.new_folder_name);
    	mBuilder.setView(mTextEntryView);
    	mBuilder.setPositiveButton(android.R.string.ok, mRenameFolderListener);
    	mBuilder.setNegativeButton(android.R.string.cancel, null);
    	mBuilder.show();
	}
	
	/**
	 * With 7 folders the dialog lists 2 names and 2 false flags; with 5 or fewer folders it is
	 * empty, and OK only triggers a refresh.
	 */
	public void showMenuDeleteFolderDialog(int token, List<FolderInfo> folderInfoList){
		
		List<String> mFolderNameList = new ArrayList<String>();
		final List<Boolean> mIsFolderDeleteList = new ArrayList<Boolean>();
		// the first five folders are built in and cannot be deleted
		for(int i = 5, mFolderCount = folderInfoList.size(); i < mFolderCount; i++){
			mFolderNameList.add(folderInfoList.get(i).getFolderName());
			mIsFolderDeleteList.add(false);
		}
		MenuDeleteFolderListener mMenuDeleteFolderListener = new MenuDeleteFolderListener(token, folderInfoList, mIsFolderDeleteList);
		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
		mBuilder.setTitle(R.string.menu_delete_folder);
		// The view gets the same flag list object as the listener, so toggles made in the list are
		// what OK acts on.
		mBuilder.setView(createDialogView(token, mFolderNameList, mIsFolderDeleteList));
		mBuilder.setPositiveButton(android.R.string.ok, mMenuDeleteFolderListener);
		mBuilder.setNegativeButton(android.R.string.cancel, null);
		mBuilder.show();
	}
	
	/**
	 * Flags start false and flip on each click; the rows' checked state comes from the
	 * multiple-choice mode and is never read back.
	 */
	private ListView createDialogView(int token, List<String> folderNameList , final List<Boolean> mIsFolderDeleteList){
		ListView mFolderList = new ListView(mContext);
        mFolderList.setItemsCanFocus(false);
        mFolderList.setFastScrollEnabled(true);
        mFolderList.setCacheColorHint(0xFF444444);
        mFolderList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ListAdapter adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_2, folderNameList);
        mFolderList.setAdapter(adapter);
        mFolderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     	   @Override
     	   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

     		   // Flips the flag at the clicked position; positions line up with the names list
     		   // built from index 5 onward.
     		   if(mIsFolderDeleteList.get(position)){
    			   mIsFolderDeleteList.set(position, false);
    		   }else{
    			   mIsFolderDeleteList.set(position, true);
    		   }
 
     	   }
     	});
        
		return mFolderList;
	}
	
	/**
	 * Adds a folder named by the field's text at the moment OK is clicked.
	 */
	public class AddFolderListener implements DialogInterface.OnClickListener{

		private EditText mEditText;
		private int mToken;
		private List<FolderInfo> mFolderInfoList;
		
		
		public AddFolderListener(int token, List<FolderInfo> folderInfoList, EditText textView) {
			
			mEditText = textView;
			mToken = token;
			mFolderInfoList = folderInfoList;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			mFolderUtils.addFolder(mToken, mFolderInfoList, mEditText.getText().toString());
		}
		
	}
	
	/**
	 * Deletes the one folder whose id was given to showDeleteFolderDialog.
	 */
	public class DeleteFolderListener implements DialogInterface.OnClickListener{

    	private int mToken;
    	private int mId;
    	private String mFolderName;

    	public DeleteFolderListener(int token, int id, String folderName) {

    		mToken = token;
    		mId = id;
    		mFolderName = folderName;
    	}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mFolderUtils.deleteFolder(mToken, mId, mFolderName);
		}

	}
	
	/**
	 * Renames folder mId to the field's current text; validity is checked against mFolderInfoList.
	 */
	public class RenameFolderListener implements DialogInterface.OnClickListener{
    	private int mToken;
    	private List<FolderInfo> mFolderInfoList;
    	private int mId;
    	private EditText mNameEditText;
    	
    	public RenameFolderListener(int token, List<FolderInfo> folderInfoList , int id , EditText name){

    		mToken = token;
    		mFolderInfoList = folderInfoList;
    		mId = id;
    		mNameEditText = name;
    	}
    	
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			mFolderUtils.renameFolder(mToken, mFolderInfoList, mId, mNameEditText.getText().toString());
		}

	}
	
	/**
	 * Keeps references to both lists rather than copies, so flags toggled after construction still
	 * apply.
	 */
	public class MenuDeleteFolderListener implements DialogInterface.OnClickListener{
		private int mToken;
		private List<FolderInfo> mFolderInfoList;
		private List<Boolean> mIsFolderDeleteList;
		
		public MenuDeleteFolderListener(int token, List<FolderInfo> folderInfoList , final List<Boolean> isFolderDeleteList){
			
			mToken = token;
			mFolderInfoList = folderInfoList;
			mIsFolderDeleteList = isFolderDeleteList;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			mFolderUtils.menuDeleteFolder(mToken, mFolderInfoList, mIsFolderDeleteList);
			
		}
		
	}
}
