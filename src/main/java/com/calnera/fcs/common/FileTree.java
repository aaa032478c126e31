package com.calnera.fcs.common;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

/**This class implements a simple file tree iterator
 * This implemenation is a lazy kind, that iterates over a sub-tree when getNext() is called.
 *
 */
public class FileTree {

	/**
	 * index is the next child to visit. A value of -1 marks a node whose own file was already
	 * returned, or an empty directory.
	 */
	File[] children = null;
	int index = 0;
	FileTree currentChild = null;
	File file;
		
	public FileTree(File file) {
		this.file = file;
		// listFiles returns null for a non-directory or on an I/O error. Such a node is a leaf.
		children = file.listFiles();
		if (children != null) {
			if (children.length > index) {
				// Sorting by absolute path gives a fixed visiting order and is required by the
				// binarySearch in the resuming constructor.
				Arrays.sort(children,new FileNameComparator());
				currentChild = new FileTree(children[index++]);
			} else {
				index = -1; // skip the recursive call as it has empty children list.
			}
		}
	}
	
	public FileTree(File file, LinkedList<File> pendingPath) {
		this.file = file;
		children = file.listFiles();
		if (children != null) {
			if (children.length > index) {
				Arrays.sort(children,new FileNameComparator());
				// One pendingPath entry is popped per level. An entry that is not found leaves
				// index negative and no child, so that subtree yields nothing.
				index = Arrays.binarySearch(children, pendingPath.pop(), new FileNameComparator());
				if (index >= 0) {
					currentChild = new FileTree(children[index++], pendingPath);
				}
			}
		}
	}

	/**
	 * Only leaves are returned, each once. Directories themselves, and empty directories, yield
	 * nothing.
	 */
	public File getNext() {
		if (currentChild == null) {
			if (index == 0) { // file parent node.
				index = -1; //set to -1 to avoid resetting the currentChild.
				return file;
			}else {//leaf
				return null;
			}
		}
		
		File next = currentChild.getNext();
		// When the current subtree is exhausted, this moves on to the next sibling, skipping
		// siblings that yield nothing.
		while (null == next && index < children.length) {
			currentChild = new FileTree(children[index++]);
			next = currentChild.getNext();
		}

		return next;
	}

	static class FileNameComparator implements Comparator<File> {

		public int compare(File f1, File f2) {
			return f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
		}	
	}
}
