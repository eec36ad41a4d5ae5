/*
 * Builds an in-memory tree of directories that starts at ROOT, with each node listing its own
 * subdirectories as soon as it is constructed, so building the root walks the whole reachable
 * tree. Each node keeps its absolute path, a display name, a path relative to the root that is
 * built from display names, and its parent. At the root, USB mounts are flattened into their
 * partition folders and a fixed set of system mount points is skipped. PVR folders are dropped
 * everywhere, and hidden folders are dropped outside the USB/eSATA case. findTree and
 * getSubFolderTree then look nodes up by absolute path.
 */
package com.calbetra;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FolderTree {
	private static final boolean LOGD = false;	
	final private static String TAG="FolderTree";
	/**
	 * Root directory of every tree; getSubFolder compares a node's path with it to decide whether
	 * the root-only USB handling and skip list apply.
	 */
	public static String ROOT;
	/**
	 * Read once per process; only the value "dongle" is checked, and it names every
	 * single-partition USB node "usb".
	 */
	private static String mProductType;
	private String mName;
	private String mAbsolutePath;
	/**
	 * Path from the root made of display names, e.g. root "/", child "usb1" gives "/usb1", and its
	 * child "music" gives "/usb1/music".
	 */
	private String mRelatedPath;
	private FolderTree mParent;
	/**
	 * Null when listing fails, the folder is empty or no subfolder was kept; it is never left as
	 * an empty list.
	 */
	private ArrayList<FolderTree> mChild;
	
	static {
		if( Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1 )
			ROOT="/sdcard";
		else
			ROOT="/mnt";
		// /mnt is used regardless of the SDK version
		ROOT="/mnt";

		mProductType = SystemProperties.get("ro.product.type","");
	}
	
	/**
	 * Root node: name is the text after the last slash ("mnt" for "/mnt"), relative path is "/",
	 * and the whole subtree is built before returning.
	 */
	public FolderTree() {			
		Log.e(TAG,"FolderTree: "+ROOT);
		mAbsolutePath = ROOT;
		mRelatedPath="/";
		mName= mAbsolutePath.substring(mAbsolutePath.lastIndexOf("/")+1);
		mParent=null;		
		getSubFolder();
	}
	
	/**
	 * The parent must be non-null and already have its relative path set; the name comes from the
	 * last path segment.
	 */
	public FolderTree(File absolutePath,FolderTree parent) {
		mAbsolutePath=absolutePath.getAbsolutePath();		
		mName= mAbsolutePath.substring(mAbsolutePath.lastIndexOf("/")+1);
		if (parent.getRelatedPath().equals("/"))
			mRelatedPath="/"+mName;
		else
			mRelatedPath=parent.getRelatedPath()+"/"+mName;
		mParent=parent;
		
		getSubFolder();
	}
		
	/**
	 * Same as the two-argument constructor, but the display name replaces the folder's own name in
	 * getName, isHidden, isPVR and the relative path, while the absolute path stays the real one.
	 */
	public FolderTree(File absolutePath,String dispname,FolderTree parent) {
		mAbsolutePath=absolutePath.getAbsolutePath();
		mParent=parent;
		mName=dispname;
		if (parent.getRelatedPath().equals("/"))
			mRelatedPath="/"+mName;
		else
			mRelatedPath=parent.getRelatedPath()+"/"+mName;
		mParent=parent;
		
		getSubFolder();
	}
	
	public String getName(){
		return mName;
	}
	
	public String getAbsolutePath(){
		return mAbsolutePath;
	}
	
	public FolderTree getParent(){
		return mParent;
	}
	
	public String getRelatedPath(){
		return mRelatedPath;
	}
	
	public boolean isHidden(){
		return mName.startsWith(".");
	}
	
	public boolean isPVR(){
		return ("PVR".equalsIgnoreCase(mName));
	}
	
	/**
	 * Returns the live child list, which may be null.
	 */
	public ArrayList<FolderTree> getSubFolders(){
		return mChild;
	}
	
	/**
	 * Looks only at direct children and needs an exact absolute-path match.
	 */
	public FolderTree getSubFolderTree(String dir){
		if(mChild==null || dir==null) return null;
		
		for(FolderTree ft : mChild){
			if(dir.equals(ft.getAbsolutePath())) return ft;
		}
		return null;
	}
	
	/**
	 * Depth-first search that checks this node first, then each child's subtree in order; the
	 * matching subtree is searched a second time to get the result.
	 */
	public FolderTree findTree(String dir){		
		if (mAbsolutePath.equals(dir)) return this;
		
		if (mChild ==null || dir==null) return null;
		FolderTree ret = null;
		for(FolderTree ft : mChild){
			if (ft != null && ft.findTree(dir) != null){
				ret=ft.findTree(dir);
				break;
			}
		}		
		return ret;
		
	}	
	
	/**
	 * Rebuilds mChild from the file system, recursing through the child constructors.
	 */
	private void getSubFolder(){
		mChild=null;
		int count_folder=0;
		String path = mAbsolutePath;
		File f = new File(path);
		File[] files = f.listFiles();
		
		// listFiles returns null when the path is not a readable directory.
		if (files == null) return;
		if (files.length == 0) return;
		mChild = new ArrayList<FolderTree>();
		
		for(int i = 0; i < files.length; i++)
		{
			if( files[i].isDirectory() )
			{
				// USB mounts under the root: expose the partitions found below them
				if(FolderTree.ROOT.equals(path) && files[i].getName().startsWith("usb"))
				{
					File[] subfile = files[i].listFiles();
					// A mount that can't be listed shows nothing.
					if (subfile == null) continue;

					for(int j= 0; j < subfile.length; j++)
					{
						if( subfile[j].isDirectory() )
						{
							File[] lastsubfile = subfile[j].listFiles();
							if (lastsubfile == null) continue;
							// A partition folder holding exactly one "sd…" entry becomes a single
							// node for that entry, e.g. /mnt/usb1/X/sda1 is shown as "usb1", or as
							// "usb" on a dongle.
							if (lastsubfile.length == 1 && lastsubfile[0].getName().startsWith("sd"))
							{
								if(mProductType.equals("dongle"))
								{
									mChild.add(new FolderTree(lastsubfile[0],"usb",this));
								}
								else
								{
									mChild.add(new FolderTree(lastsubfile[0],files[i].getName(),this));
								}
								count_folder++;
								continue;
							}

							// With several entries, each directory is shown as mount name, a dash
							// and its name from the fourth character on, e.g. "sda1" under usb1
							// becomes "usb1-1"; a name shorter than three characters would throw
							// here.
							if (lastsubfile.length > 1 )
							{

								for (int k= 0; k< lastsubfile.length; k++)
								{
									if( lastsubfile[k].isDirectory() )
									{
										String dispname = files[i].getName()+"-"+lastsubfile[k].getName().substring(3);;
										mChild.add(new FolderTree(lastsubfile[k],dispname,this));
										count_folder++;
									}
								}
							}

						}
					}

					// USB mounts never reach the general branch below, so they only appear through
					// their partitions.
					continue;
				}
				
				// Skip system mount points under the root
				if(FolderTree.ROOT.equals(path) && (	"asec".equals(files[i].getName()) || 
														"iso".equals(files[i].getName()) || 
														"obb".equals(files[i].getName()) || 
														"secure".equals(files[i].getName()) || 
														"sdcard".equals(files[i].getName()) || 
														"smb".equals(files[i].getName()) || 
														"usermem".equals(files[i].getName())))
					continue;
				
				// Applies to short USB or eSATA paths such as "/mnt/usb1" (9 chars) or
				// "/mnt/esata" (10), but not "/mnt/esata1" (11); each entry one level down becomes
				// a direct child, skipping a level and without the hidden-name filter.
				if ( path.length() < 11 && (path.startsWith("/mnt/usb") || path.startsWith("/mnt/esata")) )
				{
					File[] subfile = files[i].listFiles();
					if (subfile != null && subfile.length > 0) 
					{
		              for (int j = 0; j < subfile.length; j++)
		              {
		            	  FolderTree folderinfo = new FolderTree(subfile[j],this);
		            	  if( !folderinfo.isPVR() )
		            	  {
		            		  mChild.add(folderinfo);
		            		  count_folder++;
		            	  }
		              }
					}
				}
				else
				{
					FolderTree folderinfo = new FolderTree(files[i],this);
					if( !folderinfo.isHidden() && !folderinfo.isPVR() )
					{
						mChild.add(folderinfo);
						count_folder++;
					}
				}
			}
		}//for
		
		// Keeps the rule that a node with no kept subfolders has a null child list.
		if (count_folder==0) { mChild=null; }
	}

	/**
	 * Nodes are equal when their absolute paths match, whatever their display names; a
	 * non-FolderTree argument throws ClassCastException and null throws NullPointerException.
	 */
	public boolean equals(Object obj){
		
		FolderTree ft = (FolderTree)obj;
		String fpath_str = ft.getAbsolutePath();		
		
		
		return mAbsolutePath.equals(fpath_str);
	}
	
	public String toString(){
		return mAbsolutePath;
	}
}
