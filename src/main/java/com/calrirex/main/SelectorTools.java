/*
 * Declares one callback for reacting to a chosen folder, given its id and whether it is the
 * attachments folder.
 */
package com.calrirex.main;

public interface SelectorTools {

	public void applyFolderClick(long id, boolean isAttachmentsFolder);
}
