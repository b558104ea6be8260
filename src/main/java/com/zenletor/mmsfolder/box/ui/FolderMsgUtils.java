package com.zenletor.mmsfolder.box.ui;

import com.zenletor.mmsfolder.box.FolderInfo;

import java.util.List;

public class FolderMsgUtils {

	/**
	 * A folder name must not be empty or blank, and no folder in the list may have it already.
	 */
	public static boolean isLegalFolderName(String name, List<FolderInfo> folderInfoList) {
		if (name == null || name.trim().length() == 0) {
			return false;
		}
		for (FolderInfo folder : folderInfoList) {
			if (name.equals(folder.getFolderName())) {
				return false;
			}
		}
		return true;
	}
}
