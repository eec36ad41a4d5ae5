/*
 * Lets the user walk a FolderTree and pick a file, or the folder on screen when the caller allows
 * it, and hands the absolute path back in the intent that started the activity. onCreate builds
 * the tree and opens the start folder, or the root when findTree finds no match. showFolder fills
 * mEntries, which both onListItemClick and EntryAdapter index by row position, and it rebuilds the
 * adapter on every call. mCurrent is the folder on screen; the select button and BACK both work
 * from it. The result is set to cancelled first, so any exit that skips returnPath reports
 * RESULT_CANCELED.
 */
package com.calbetra;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.pelbetro.inettvplayer.R;

/**
 * Chooses a file, or with CAN_SELECT_DIR a folder, under the USB drives that FolderTree finds.
 * The choice comes back as RESULT_PATH with RESULT_OK; BACK at the root cancels. Open mode only.
 */
public class FileDialog extends ListActivity {
	/**
	 * Intent extra keys. START_PATH goes to findTree, and ONLY_SELECT_USB disables the select
	 * button at the root.
	 */
	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String ONLY_SELECT_USB = "ONLY_SELECT_USB";
	public static final String RESULT_PATH = "RESULT_PATH";

	/**
	 * mRoot is built once in onCreate. mCurrent changes only when showFolder can list a folder, so
	 * it stays on the last readable one.
	 */
	private FolderTree mRoot;
	private FolderTree mCurrent;
	/** The rows: the open folder's sub-folders first, then its files. */
	private ArrayList<Object> mEntries = new ArrayList<Object>();
	private TextView mPath;
	private Button mSelectButton;
	private boolean mOnlySelectUsb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		mPath = (TextView) findViewById(R.id.path);
		mSelectButton = (Button) findViewById(R.id.fdButtonSelect);
		mOnlySelectUsb = getIntent().getBooleanExtra(ONLY_SELECT_USB, false);
		// The same intent object is returned, so the caller's extras come back with the result
		// too.
		setResult(RESULT_CANCELED, getIntent());

		if (getIntent().getBooleanExtra(CAN_SELECT_DIR, false)) {
			mSelectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Returns whichever folder is on screen at the moment of the click.
					returnPath(mCurrent.getAbsolutePath());
				}
			});
		} else {
			mSelectButton.setVisibility(View.GONE);
		}

		mRoot = new FolderTree();
		FolderTree start = mRoot.findTree(getIntent().getStringExtra(START_PATH));
		showFolder(start != null ? start : mRoot);
	}

	private void showFolder(FolderTree folder) {
		// listFiles gives null for a folder it cannot read. The method then returns before
		// touching mCurrent or mEntries, so the old listing stays. If this happens on the first
		// call, mCurrent stays null and BACK finishes.
		File[] files = new File(folder.getAbsolutePath()).listFiles();
		if (files == null) {
			new AlertDialog.Builder(this)
					.setTitle(folder.getName())
					.setMessage(R.string.cant_read_folder)
					.setPositiveButton(R.string.ok, null)
					.show();
			return;
		}
		mCurrent = folder;
		mEntries.clear();
		// Folder rows come from the tree, not from the disk listing; the disk listing only
		// supplies the files.
		if (folder.getSubFolders() != null) {
			mEntries.addAll(folder.getSubFolders());
		}
		// The root lists only the drives; inside a drive the files follow the folders.
		if (folder != mRoot) {
			// File sorts by pathname, and the isFile test keeps folders on disk out of the file
			// rows.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile()) {
					mEntries.add(f);
				}
			}
		}
		mPath.setText(getString(R.string.location) + ": " + folder.getRelatedPath());
		// Select is disabled only at the root, and only when ONLY_SELECT_USB is set.
		mSelectButton.setEnabled(!(mOnlySelectUsb && folder == mRoot));
		setListAdapter(new EntryAdapter());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object entry = mEntries.get(position);
		if (entry instanceof FolderTree) {
			showFolder((FolderTree) entry);
		} else {
			returnPath(((File) entry).getAbsolutePath());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK goes up a level. At the root, or when no folder is shown, it finishes with the
			// cancelled result. Returning true stops the default BACK from also finishing.
			if (mCurrent != null && mCurrent.getParent() != null) {
				showFolder(mCurrent.getParent());
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void returnPath(String path) {
		Intent result = getIntent();
		result.putExtra(RESULT_PATH, path);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The adapter shares the live mEntries list. getView lets the superclass build the row and
	 * then replaces its text with the name and sets the folder or file icon.
	 */
	private class EntryAdapter extends ArrayAdapter<Object> {
		EntryAdapter() {
			super(FileDialog.this, R.layout.file_dialog_row, R.id.fdrowtext, mEntries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			Object entry = mEntries.get(position);
			boolean folder = entry instanceof FolderTree;
			((TextView) row.findViewById(R.id.fdrowtext)).setText(
					folder ? ((FolderTree) entry).getName() : ((File) entry).getName());
			((ImageView) row.findViewById(R.id.fdrowimage)).setImageResource(
					folder ? R.drawable.folder : R.drawable.file);
			return row;
		}
	}
}
