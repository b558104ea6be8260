package com.zenletor.mmsfolder.box;

/**
 * One row of the folder list: a built-in box (its id is the box value) or a user folder (its id
 * is its row id in FolderProvider, which is also the box value its messages carry).
 */
public class FolderInfo {

	private int mId;
	private String mFolderName;
	private String mCount = "0";
	private int mNumCount;

	public FolderInfo(int id, String name) {
		mId = id;
		mFolderName = name;
	}

	public int getId() {
		return mId;
	}

	public int getBaseFolderId() {
		return mId;
	}

	public int getDBId() {
		return mId;
	}

	public String getFolderName() {
		return mFolderName;
	}

	public String getCount() {
		return mCount;
	}

	public void setCount(String count) {
		mCount = count;
	}

	public int getNumCount() {
		return mNumCount;
	}

	public void setNumCount(int numCount) {
		mNumCount = numCount;
	}
}
