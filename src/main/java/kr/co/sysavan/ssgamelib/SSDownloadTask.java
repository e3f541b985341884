/*
 * Downloads one URL to a local file on a background task, resuming from whatever bytes the file
 * already holds, and reports progress as a status plus current and total sizes. The total size is
 * saved in shared preferences, keyed by the full local path, before any body bytes are written, so
 * isFileDownloadComplete can later compare the file length with it. After the task finishes,
 * validateCheckSum or checkValidFile compares an MD5 of the file with the expected checksum.
 * setRootPath must be called before the task runs, because every path is built from the root plus
 * the local file name.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSLog;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SSDownloadTask extends SSAsyncTask<Long, Long, SSDownloadTask.DownloadResult>
{
	final static String LOGTAG = "SSDownloadTask";
	static final int BUFFER_SIZE = 8192;
	/**
	 * One client is shared by every download task in the process.
	 */
	static OkHttpClient mHttpClient = new OkHttpClient();

	public static final int ConnectionFailed = 0;
	public static final int StorageFailed = 1;

	/**
	 * These are volatile because the background loop writes them while other threads read them
	 * through status callbacks.
	 */
	private volatile long mTotalFileSize = 0;
	private volatile long mDownloadedVal = 0;
	private String mUrlPath = "";
    private String mLocalFileName = "";
	private String mRootPath = "";
    private String mChecksum = "";
	private IOnDownloadTaskReceiver mReceiver = null;
	private DownloadStatus mStatus = DownloadStatus.Pending;
	private String mRealFilePath = "";
	private int mProgressMax = 1000;
	private Context mContext = null;
    private SharedPreferences mPref = null;
    private final String mKey;

	public enum DownloadResult
	{
		NotFinished,
		ConnectionFailed,
		StorageFailed,
		UnknownFailed,
		Canceled,
		Ok
	};

	public enum DownloadStatus
	{
		None,
		Pending,
		Done_GetfileSize,
		DownloadingNow,
        Done,
        Canceled
	};

	public interface IOnDownloadTaskReceiver
	{
		public void OnDownloadTaskStatus(SSDownloadTask task, String key, DownloadStatus status, long curSize, long totalSize);
	};
	
	/**
	 * The preferences file opened here holds the expected total size of each file, keyed by its
	 * full path.
	 */
	public SSDownloadTask(Context ctx, String key, String urlPath, String localFileName, String checksum)
    {
		super();
        mContext = ctx;
        mKey = key;
		mUrlPath = urlPath;
        mLocalFileName = localFileName;
		mChecksum = checksum;
        mPref = mContext.getSharedPreferences("SSDownloadTaskFile", Context.MODE_PRIVATE);
	}

	public void setProgressMax(int max)
	{
		mProgressMax = max;
	}

    public String getChecksum()
    {
        return this.mChecksum;
    }

    public boolean isFileExist()
    {
        makeFilePath();
        File file = new File(this.mRealFilePath);
        return file.exists();
    }

    /**
     * Takes the result from get() and returns true only when it is Ok and the file's MD5 matches
     * the expected checksum. A cancelled task, any exception and any other result all give false.
     * A mismatching file is deleted only when asked to.
     */
    public boolean validateCheckSum(boolean bDeleteInvalidFile)
    {
        try
        {
            if (this.isCancelled() == false)
            {
                DownloadResult result = this.get();
                if (result != DownloadResult.Ok)
                {
                    return false;
                }
                if (this.checkValidFile() == false)
                {
                    if (bDeleteInvalidFile == true)
                    {
                        File file = new File(this.mRealFilePath);
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public void makeFilePath()
    {
        // Collapses a doubled slash at the join, so a root of "/data/x/" and a name of "a.zip"
        // give "/data/x/a.zip" rather than "/data/x//a.zip".
        this.mRealFilePath = (this.mRootPath + "/" + this.mLocalFileName).replace("//", "/");
    }

    public boolean isFileDownloadComplete()
    {
        makeFilePath();
        // 파일 완전히 다 내려왔는지 체크
        File file = new File(this.mRealFilePath);
        if (file.exists())
        {
            // The default of -1 never equals a file length, so a file with no stored size counts
            // as incomplete.
            if (file.length() == mPref.getLong(mRealFilePath, -1))
            {
                return true;
            }
        }
        return false;
    }

	public boolean checkValidFile()
	{
        makeFilePath();
		// 파일 checksum 같은지 체크
		String chkFile = this.getFileChecksum();
		String checksum = this.getChecksum();
		// An empty file hash, which means a missing file or a read error, or an empty expected
		// checksum both count as a mismatch. The comparison ignores case.
		return !TextUtils.isEmpty(chkFile) && !TextUtils.isEmpty(checksum) && chkFile.equalsIgnoreCase(checksum);
	}

	/**
	 * Uses the last path built by makeFilePath and returns an empty string when no path is set,
	 * the file is missing or reading fails.
	 */
	public String getFileChecksum()
	{
		String result = "";
		if (0 < mRealFilePath.length())
		{
			File file = new File(mRealFilePath);
			if (file.exists())
			{
                try
                {
                    InputStream fis = new FileInputStream(mRealFilePath);
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    DigestInputStream dis = new DigestInputStream(fis, md5);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    // reading through the digest stream updates the digest
                    while (dis.read(buffer) != -1)
                    {

                    }
                    fis.close();

                    byte[] data = md5.digest();
                    // Formats the digest as 32 lowercase hex digits, zero padded so that leading
                    // zero bytes are kept.
                    result = String.format("%032x", new BigInteger(1, data));
                }
                catch (Exception e)
                {
                    SSLog.e(LOGTAG, "", e);
                }
			}
		}
		return result;
	}
	
	public void setDownloadTaskReceiver(IOnDownloadTaskReceiver onDownloadTaskReceiver)
	{
		mReceiver = onDownloadTaskReceiver;
	}
	
	public DownloadStatus getDownloadStatus()
	{
		return mStatus;
	}
	
	public void setRootPath(String rootPath)
    {
        mRootPath = rootPath;
    }

	public String getUrl()
	{
		return mUrlPath;
	}
	
	@SuppressWarnings("resource")
	@Override
	protected DownloadResult doInBackground(Long... params)
	{
		DownloadResult res = DownloadResult.Ok;
        RandomAccessFile outStream = null;
        ResponseBody responseBody = null;

		if (this.isCancelled())
		{
			res = DownloadResult.Canceled;
		}
		else
        {
            try
            {
                makeFilePath();
                // Opening in "rw" mode keeps existing bytes, so the current length shows how much
                // an earlier, interrupted run already wrote.
                outStream = new RandomAccessFile(this.mRealFilePath, "rw");

                mDownloadedVal = outStream.length();

                Request.Builder requestBuilder = new Request.Builder().url(mUrlPath).cacheControl(CacheControl.FORCE_NETWORK);
                if (mDownloadedVal > 0)
                {
                    // continue download
                    outStream.seek(mDownloadedVal);
                    // For example, a 4096 byte partial file gives "bytes=4096-", and writing
                    // continues at offset 4096.
                    requestBuilder.header("Range", String.format(Locale.US, "bytes=%d-", mDownloadedVal));
                }
                else
                {
                    // fresh download
                    requestBuilder.header("Accept-Encoding", "deflate");
                }

                Call call = mHttpClient.newCall(requestBuilder.build());
                Response response = call.execute();
                if (response != null && response.isSuccessful())
                {
                    responseBody = response.body();
                    // A plain 200 answer to a range request carries the whole body, so the partial
                    // file is truncated and the count restarts at zero.
                    if (mDownloadedVal > 0 && response.code() != HttpURLConnection.HTTP_PARTIAL)
                    {
                        // the server ignored the range and sends the whole file
                        mDownloadedVal = 0;
                        outStream.setLength(0);
                    }
                    long contentLength = responseBody.contentLength();
                    if (contentLength != -1)
                    {
                        // The body length counts only the bytes still to come. With 4096 bytes on
                        // disk and a 206 body of 6000 bytes, the stored total is 10096.
                        mTotalFileSize = mDownloadedVal + contentLength;
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putLong(mRealFilePath, mTotalFileSize);
                        editor.commit();
                    }
                    else
                    {
                        // Without a known length neither the total nor progress can be computed,
                        // so this is reported as a connection failure.
                        throw new IOException("content length is -1 " + response);
                    }

                    this.mStatus = DownloadStatus.Done_GetfileSize;
                    this.notifyStatus(this.mStatus, this.mDownloadedVal, this.mTotalFileSize);

                    // 내려 받기 전 용량 부족한지 체크
                    long availFreeSize = SSFileHelper.getFreeUsableSpaceSize(new File(this.mRootPath));

                    // Only the bytes still to download are compared with the free space under the
                    // root. A StorageFailed result skips the copy loop below.
                    if (contentLength > availFreeSize)
                    {
                        res = DownloadResult.StorageFailed;
                    }

                }
                else
                {
                    if (response != null)
                        response.close();
                    throw new IOException("Unexpected code " + response);
                }
            }
            catch (IOException e)
            {
                res = DownloadResult.ConnectionFailed;
            }
            catch (Exception e)
            {
                res = DownloadResult.UnknownFailed;
            }
		}

		// Connection and unknown failures skip the copy. A Canceled or StorageFailed result skips
		// it through the next check.
		if ((res == DownloadResult.ConnectionFailed || res == DownloadResult.UnknownFailed))
		{
		}
		else
		{
            if (res == DownloadResult.Ok && this.isCancelled() == false)
            {
                byte[] data = new byte[BUFFER_SIZE];
                InputStream inStream = null;
                try
                {
                    int count;

                    inStream = responseBody.byteStream();
                    int lastProgress = -1;
                    // Cancellation is checked before each read. The bytes already written stay in
                    // the file, so a later run resumes from them.
                    while ((!this.isCancelled()) && (count = inStream.read(data, 0, BUFFER_SIZE)) != -1)
                    {
                        outStream.write(data, 0, count);

                        mDownloadedVal += count;

                        // With the default maximum of 1000 and 5048 of 10096 bytes written, this
                        // gives 500. Status is published only when this value changes, not on
                        // every buffer.
                        int newProgress = (int) ((mDownloadedVal*mProgressMax) / mTotalFileSize);
                        if (newProgress != lastProgress)
                        {
                            this.mStatus = DownloadStatus.DownloadingNow;
                            this.notifyStatus(this.mStatus, this.mDownloadedVal, this.mTotalFileSize);
                            lastProgress = newProgress;
                        }
                    }
                }
                catch (IOException e)
                {
                    res = DownloadResult.ConnectionFailed;
                }
                catch (Exception e)
                {
                    res = DownloadResult.UnknownFailed;
                }
                finally
                {
                    try
                    {
                        if (null != inStream)
                        {
                            inStream.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
		}
        try
        {
            if (responseBody != null)
                responseBody.close();
        } catch (Exception e) {
            SSLog.e(LOGTAG, "", e);
        }
        try
        {
            if (outStream != null)
                outStream.close();
        } catch (Exception e) {
            SSLog.e(LOGTAG, "", e);
        }

        if (this.isCancelled())
        {
            res = DownloadResult.Canceled;
        }
        else if(res == DownloadResult.Ok)
        {
            // A stream that ends early leaves the count short of the total, and the result becomes
            // UnknownFailed even though no exception was thrown.
            if (mDownloadedVal != mTotalFileSize)
            {
                res = DownloadResult.UnknownFailed;
            }
        }

		// Done is set for every outcome. onPostExecute relies on it to send the final status.
		this.mStatus = DownloadStatus.Done;

		return res;
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		super.onPostExecute(result);
		if(this.mStatus == DownloadStatus.Done)
        {
			this.notifyStatus(this.mStatus, this.mDownloadedVal, this.mTotalFileSize);
		}
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// Canceled overwrites the Done set by doInBackground.
		this.mStatus = DownloadStatus.Canceled;
		this.notifyStatus(this.mStatus, this.mDownloadedVal, this.mTotalFileSize);
	}
	
	private void notifyStatus(DownloadStatus status, long curSize, long totalSize)
	{
		Long[] values = new Long[3];
		// The status travels as its ordinal in the first slot and is turned back into the enum in
		// onProgressUpdate. Both sides must keep this three-slot layout.
		values[0] = (long) status.ordinal();
		values[1] = curSize;
		values[2] = totalSize;
		publishProgress(values);
	}
	
	@Override
	protected void onProgressUpdate(Long... progress)
	{
		super.onProgressUpdate(progress);
		if(mReceiver != null)
		{
			mReceiver.OnDownloadTaskStatus(this, this.mKey, DownloadStatus.values()[progress[0].intValue()], progress[1], progress[2]);
		}
	}
	
	public DownloadResult getDownloadResult()
	{
		DownloadResult result = DownloadResult.NotFinished;
		try
		{
			// With a zero wait this only polls. A cancelled task gives Canceled, and any other
			// exception, such as a result that is not ready, gives NotFinished.
			result = super.get(0, TimeUnit.MICROSECONDS);
		}
		catch (CancellationException e)
		{
			result = DownloadResult.Canceled;
		}
		catch (Exception e)
		{
			result = DownloadResult.NotFinished;
		}
		return result;	
	}
}
