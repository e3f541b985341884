/*
 * Lets native code download files by URL into the app's external downloads folder, falling back to
 * the internal files folder. It can also cancel or delete those files and query file sizes and
 * free space. download creates a task keyed by the local path derived from the URL. Every status
 * report goes to the native onSSGameContentProxyDownloadState through mQueueMessage, so
 * setApplication and setQueueMessage must be called before download. Progress reports are filtered
 * per URL, so a stale smaller received size is not delivered after a larger one.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadResult;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadStatus;
import kr.co.sysavan.ssgamelib.SSDownloadTask.IOnDownloadTaskReceiver;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspatcher.SSPatcher;

public class SSGameContentProxy {
    
	static Application mApp;
	
	static CommonGLQueueMessage mQueueMessage;

	public static void setApplication(Application fApp)
	{
		mApp = fApp;
	}
	
	public interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {}
	public static void setQueueMessage(CommonGLQueueMessage fQueueMessage)
	{
		mQueueMessage = fQueueMessage;
	}
	
	/**
	 * Entries are added on each started download and never removed in this class, so
	 * cancelAllDownloads also visits finished tasks.
	 */
	static Hashtable<String, SSDownloadTask> mMapDownloadTasks = new Hashtable<String, SSDownloadTask>();




	/**
	 * fDownloadStatus carries a DownloadState ordinal, not the enum itself.
	 */
	public static native void onSSGameContentProxyDownloadState(String url, long fReceivedSize, long fTotalSize, int fDownloadStatus);
	
	/**
	 * The key equals the local path, so two URLs mapping to the same path share one entry, and the
	 * later put replaces the earlier task.
	 */
	static String makeKeyFromUrl(String fUrl) {
		return SSGamePatcher.convertUrlToLocalPath(fUrl);
	}

	static String makeRootPath() {
		String fRootPath;
		// getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
		// below.
		File fExDir = mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (fExDir != null) {
			fRootPath = fExDir.getAbsolutePath();
		} else {
			fRootPath = mApp.getFilesDir().getAbsolutePath();
		}
		return fRootPath;
	}
	/**
	 * Ordinals are sent to native code as numbers, so the declaration order is part of that
	 * contract: DownloadStateError is 5 and DownloadStateFinishedButInvalidChecksum is 6.
	 */
	enum DownloadState {
		DownloadStateNone,
		DownloadStateDownloading,
		DownloadStateFinished,
		DownloadStateAlreadyFinished,
		DownloadStateCanceled,
		DownloadStateError,
		DownloadStateFinishedButInvalidChecksum
	};
	
	/**
	 * Any status missing from this table is reported as DownloadStateNone.
	 */
	private static final Hashtable<SSDownloadTask.DownloadStatus, DownloadState> sDownloadStatus2DownloadState;
	static {
		sDownloadStatus2DownloadState = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.None, DownloadState.DownloadStateNone);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done_GetfileSize, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done, DownloadState.DownloadStateFinished);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
	}
	/**
	 * Holds the newest DownloadingNow size per URL. It is written from the task callback and read
	 * inside queued runnables, so every access is synchronized on the map.
	 */
	private static final HashMap<String, Long> sUrl2LastReceivedSize = new HashMap<String, Long>();
	
	
	
	static boolean download(String fUrl, String checksum, boolean fDeleteLocalFileIfInvalid) {
		final String fPath = SSGamePatcher.convertUrlToLocalPath(fUrl);
		final String fKey = makeKeyFromUrl(fUrl);
		final String fRootPath = makeRootPath();
		// When offline, no task is created and an Error report with sizes 1/1 is posted, yet the
		// method still returns true.
		if (!SSPatcher.inst().isNetworkAvailable()) {
			mQueueMessage.run(new Runnable() {
				
				@Override
				public void run() {
					onSSGameContentProxyDownloadState(fUrl, 1, 1, DownloadState.DownloadStateError.ordinal());
				}
			});
		} else {
			SSDownloadTask fTask = new SSDownloadTask(mApp, fKey, fUrl, fPath, checksum);
			fTask.setRootPath(fRootPath);
			fTask.setProgressMax(sHandlerCallbackFrequency);
			boolean bFileDownloadComplete = false;
			// The flag selects checkValidFile instead of isFileDownloadComplete to decide whether
			// the file already counts as done.
			if (fDeleteLocalFileIfInvalid) {
				bFileDownloadComplete = fTask.checkValidFile();
			} else {
				bFileDownloadComplete = fTask.isFileDownloadComplete();
			}
			if (bFileDownloadComplete) {
				mQueueMessage.run(new Runnable() {
					
					@Override
					public void run() {
						onSSGameContentProxyDownloadState(fUrl, 1, 1, DownloadState.DownloadStateAlreadyFinished.ordinal());
					}
				});
			} else {
				fTask.setDownloadTaskReceiver(new IOnDownloadTaskReceiver() {
					@Override
					public void OnDownloadTaskStatus(SSDownloadTask fSender, String fKey,
							final DownloadStatus fStatus,
							final long fReceivedSize, final long fTotalSize) {
						DownloadState downloadStatus = DownloadState.DownloadStateNone;
						if (sDownloadStatus2DownloadState.containsKey(fStatus)) {
							downloadStatus = sDownloadStatus2DownloadState.get(fStatus);
						} 
						// A Done status whose result is not Ok is reported as Error rather than
						// Finished.
						if (fStatus == DownloadStatus.Done) {
							if (fSender.getDownloadResult() != DownloadResult.Ok) {
								downloadStatus = DownloadState.DownloadStateError;
							}
						}
						// The checksum is checked only for a Finished download requested with
						// fDeleteLocalFileIfInvalid.
						if (downloadStatus == DownloadState.DownloadStateFinished && fDeleteLocalFileIfInvalid && !fSender.validateCheckSum(fDeleteLocalFileIfInvalid)) {
							downloadStatus = DownloadState.DownloadStateFinishedButInvalidChecksum;
						}
						final int fDownloadStatus = downloadStatus.ordinal();
						synchronized(sUrl2LastReceivedSize) {
							// Done_GetfileSize clears the stored size, and DownloadingNow records
							// the newest one for the queued runnables to compare against.
							if (fStatus == DownloadStatus.Done_GetfileSize) {
								sUrl2LastReceivedSize.remove(fUrl);
							} else if (fStatus == DownloadStatus.DownloadingNow) {
								sUrl2LastReceivedSize.put(fUrl, fReceivedSize);
							}
						}
						mQueueMessage.run(new Runnable() {
							
							@Override
							public void run() {
								if (fStatus == DownloadStatus.DownloadingNow) {
									synchronized (sUrl2LastReceivedSize) {
										Long lastReceivedSize = sUrl2LastReceivedSize.get(fUrl);
										// Runnables can run after a newer report has been stored,
										// so a smaller size is dropped: a queued 300 is skipped
										// once 500 is stored. The report that stored 500 is itself
										// equal, so it passes.
										if (lastReceivedSize != null && fReceivedSize < lastReceivedSize.longValue())	{
											return;
										}
									}
								} else if (fStatus == DownloadStatus.Done || fStatus == DownloadStatus.Canceled) {
									synchronized (sUrl2LastReceivedSize) {
										sUrl2LastReceivedSize.remove(fUrl);
									}
								}
								onSSGameContentProxyDownloadState(fUrl, fReceivedSize, fTotalSize, fDownloadStatus);
							}
						});
						
					}
				});
				fTask.execute(SSNetworkThreadExecutor.inst());
				// The task is registered after execute, so cancelDownload can find it only once
				// this line has run.
				mMapDownloadTasks.put(fKey, fTask);
			}
		}
		return true;
	}

	static boolean deleteFile(String fFullPath ) {
		String fPath = makeRootPath() + "/" + SSGamePatcher.convertUrlToLocalPath(fFullPath);
		// Collapses the double slash left by joining, so root "/r" and local "/x.dat" become
		// "/r/x.dat".
		fPath = fPath.replace("//", "/");
		File fFile = new File(fPath);
		boolean bDelete = false;
		if (fFile.exists()) {
			bDelete = fFile.delete();
		}
		return bDelete;
	}

	static boolean cancelDownload(String fFullPath) {
		String fKey = makeKeyFromUrl(fFullPath);
		if (mMapDownloadTasks.containsKey(fKey)) {
			SSDownloadTask fTask = mMapDownloadTasks.get(fKey);
			if (fTask != null && !fTask.isCancelled()) {
				// cancel(false) does not interrupt a running transfer. The method returns false
				// whether or not a task was found.
				fTask.cancel(false);
			}
		}
		return false;
	}

	static boolean cancelAllDownloads() {
		for (SSDownloadTask fTask : mMapDownloadTasks.values()) {
			if (fTask != null && !fTask.isCancelled()) {
				fTask.cancel(false);
			}
		}
		return false;
	}
	
	static int getContentSize(String fPath) {
		int fRet = 0;
		fPath = getFilePathFromUrl(fPath);
		File fFile = new File(fPath);
		if (fFile.isFile() && fFile.exists()) {
			long fLength = fFile.length();
			// Lengths above Integer.MAX_VALUE wrap when cast to int.
			fRet = (int) fLength;
		}
		return fRet;
	}

	static String getFilePathFromUrl(String fPath) {
		fPath = makeRootPath() + "/" + SSGamePatcher.convertUrlToLocalPath(fPath);
		fPath = fPath.replace("//", "/");
		return fPath;
	}

	/**
	 * Computes the same value as getContentSize, reading the size of the file already on disk.
	 */
	static int getDonwloadedSize(String fPath ) {
		int fRet = 0;
		fPath = getFilePathFromUrl(fPath);
		File fFile = new File(fPath);
		if (fFile.isFile() && fFile.exists()) {
			long fLength = fFile.length();
			fRet = (int) fLength;
		}
		return fRet;
	}

	/**
	 * Passed as the progress maximum to each new task, so a change affects only downloads started
	 * afterwards.
	 */
	static int sHandlerCallbackFrequency = 100;

	static void setHandlerCallbackFrequency(int frequency) { sHandlerCallbackFrequency = frequency; };

	public static long getFreeSpace() {
		return SSFileHelper.getFreeUsableSpaceSize(new File(makeRootPath()));
	}

	public static long getFreeSpace(String path) {
		return SSFileHelper.getFreeUsableSpaceSize(new File(path));
	}

	public static boolean checkFreeSpace(String path, long requiredSize) {
		// Returns true only when free space strictly exceeds the requirement, so 100 free against
		// 100 required gives false.
		return (getFreeSpace(path) - requiredSize) > 0;
	}
        
}
