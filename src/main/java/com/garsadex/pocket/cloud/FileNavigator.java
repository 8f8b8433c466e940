/*
 * Keeps a stack of entered directories, with the root pushed by the constructor, and lists
 * directory contents for a file chooser. openDir pushes a directory and lists it, openParent pops
 * back toward the root but not past it, and reload lists the top again.
 */
package com.garsadex.pocket.cloud;

import com.garsadex.pocket.cloud.activity.presenter.FileChooseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * 浏览本机目录：记录进入的路径（栈顶为当前目录），列出目录中的文件（目录在前，按名称排序，不含隐藏文件）。
 */
public class FileNavigator {

	private Stack<FileChooseHandler.FileInfo> pathStack = new Stack<FileChooseHandler.FileInfo>();

	public FileNavigator(String rootPath) {
		pathStack.push(new FileChooseHandler.FileInfo(rootPath, true));
	}

	public Stack<FileChooseHandler.FileInfo> getPathStack() {
		return pathStack;
	}

	public void setPathStack(Stack<FileChooseHandler.FileInfo> pathStack) {
		// A null or empty stack is ignored, so getCurrentDir's peek does not meet an empty stack,
		// which would throw EmptyStackException.
		if (pathStack != null && !pathStack.isEmpty()) {
			this.pathStack = pathStack;
		}
	}

	public FileChooseHandler.FileInfo getCurrentDir() {
		return pathStack.peek();
	}

	public String getCurrentPath() {
		return getCurrentDir().getPath();
	}

	/**
	 * 进入目录 name（绝对路径，或当前目录下的名称）；push 为 false 时只列出不记录
	 */
	public List<File> openDir(String name, boolean push) {
		File dir = new File(name);
		// A relative name is resolved under the top directory; for example, docs with /sdcard on
		// top gives /sdcard/docs.
		if (!dir.isAbsolute()) {
			dir = new File(getCurrentPath(), name);
		}
		// Only real directories are pushed. A file or missing path is still listed, giving an
		// empty list, and the current directory stays the same.
		if (push && dir.isDirectory()) {
			pathStack.push(new FileChooseHandler.FileInfo(dir.getPath(), true));
		}
		return list(dir);
	}

	/**
	 * 回到上一级（已在最上层时留在原处）
	 */
	public List<File> openParent() {
		if (pathStack.size() > 1) {
			pathStack.pop();
		}
		return reload();
	}

	public List<File> reload() {
		return list(new File(getCurrentPath()));
	}

	static List<File> list(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a non-directory or an unreadable one, and an empty list is
		// returned then.
		if (files == null) {
			return new ArrayList<File>();
		}
		List<File> result = new ArrayList<File>();
		for (File f : files) {
			if (!f.isHidden()) {
				result.add(f);
			}
		}
		Collections.sort(result, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Directories sort before files, then names compare ignoring case; for example,
				// Music, docs, a.txt and B.pdf order as docs, Music, a.txt, B.pdf.
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return result;
	}

	@Override
	public String toString() {
		return "FileNavigator" + Arrays.toString(pathStack.toArray());
	}
}
