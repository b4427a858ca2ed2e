/*
 * Keeps an in-memory list of downloads held by a lazily created singleton, each entry identified
 * by package name plus version code. addDownloadItem refuses a pair that is already listed,
 * removeDownloadItem drops matching entries, and getDownloadItemById finds an entry by its
 * download id. Only getInstance is synchronized; the list operations are not.
 */
package com.telmera.firebase;

import com.telmera.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadListManager{

  private static DownloadListManager downloadListUtils = null;
  private final static String TAG = DownloadListManager.class.getSimpleName();
  private ArrayList<DownloadItem> packageNameList = new ArrayList<DownloadItem>();
  
  private DownloadListManager() {}  
  
  public static synchronized DownloadListManager getInstance()
  {
      if (downloadListUtils == null)
      {
    	  downloadListUtils = new DownloadListManager();
      }
      return downloadListUtils;
  }

  /**
   * Returns false when the pair is already listed, so a caller can tell a new entry from a repeat.
   * A null packageName or appVersionCode throws NullPointerException. This method sets no download
   * id on the new item.
   */
  public boolean addDownloadItem(String packageName,String appVersionCode){
	  LogUtil.d(TAG,"addDownloadItem,packageNameList size:"+packageNameList.size());
	  for(int i = 0;i < packageNameList.size();i++){
		  DownloadItem downloadItem =  packageNameList.get(i);
		  if(packageName.equals(downloadItem.getPackageName()) && appVersionCode.equals(downloadItem.getVersionCode())){
			  return false;   
		  }
	  }
      LogUtil.d(TAG,"==addDownloadItem==");
	  DownloadItem downloadItem = new DownloadItem();
	  downloadItem.setPackageName(packageName);
	  downloadItem.setVersionCode(appVersionCode);
	  packageNameList.add(downloadItem);
	  return true;
  }
  
  public void removeDownloadItem(String packageName,String appVersionCode){
	  for(int i = 0;i < packageNameList.size();i++){
		  DownloadItem downloadItem =  packageNameList.get(i);
		  if(packageName.equals(downloadItem.getPackageName()) && appVersionCode.equals(downloadItem.getVersionCode())){
			  packageNameList.remove(downloadItem);
		  }
	  }
  }
  
  /**
   * Returns the live list itself, so changes made by callers change the manager's state.
   */
  public List<DownloadItem> getDownloadList(){
     if(packageNameList != null){
    	 return packageNameList;
     }else{
    	 return null;
     }
  }
  

 /**
  * Scans the list in order and returns the first entry whose download id matches, or null.
  */
 public DownloadItem getDownloadItemById(long downloadId){
	 if(packageNameList == null || packageNameList.size() == 0){
		 return null;
	 }
	 for(int i = 0;i < packageNameList.size();i++){
		  DownloadItem downloadItem =  packageNameList.get(i);
		  if(downloadId == downloadItem.getDownloadId()){
			  return downloadItem;
		  }
	  }
	 return null;
 }
}
