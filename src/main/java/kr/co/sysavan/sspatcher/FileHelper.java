/*
 * Deprecated file helpers that map relative names to app-private local storage or to external
 * storage and then create, check, size, read, write, delete or hash the files there. Path building
 * goes through convertToExternalFilePath or convertToLocalFilePath, which hand off to
 * SSFileHelper, and the other methods build a File from that result. A single instance from inst()
 * shares the application context taken from SSSharedAppContext, which setApplication initializes.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@Deprecated
public class FileHelper {
    private static FileHelper mInst = null;
    /**
     * Read once in the constructor; setApplication initializes the shared context but does not
     * reassign this field.
     */
    private SSSharedAppContext mApp;

    public FileHelper()
    {
        mApp = SSSharedAppContext.sharedInstance();
    }

    public static FileHelper inst()
    {
        if ( mInst == null )
            mInst = new FileHelper();

        return mInst;
    }

    public void setApplication( Application app )
    {
        SSSharedAppContext.initialize( app );
    }

    @Deprecated
    public boolean createExternalPath(String filePath)
    {
        // An empty filename makes the converted path the directory itself.
        String datFilePath = convertToExternalFilePath( filePath, "" );

        File file = new File( datFilePath );
        // Returns the mkdirs result when the path is missing, and true without any change when it
        // already exists.
        if ( !file.exists() )
            return file.mkdirs();

        return true;
    }

    @Deprecated
    public boolean createLocalPath(String filePath)
    {
        String datFilePath = convertToLocalFilePath( filePath );

        File file = new File( datFilePath );
        if ( !file.exists() )
            return file.mkdirs();

        return true;
    }

    @Deprecated
    public String convertToExternalFilePath(String path, String filename)
    {
        String result = SSFileHelper.safeMergePath( path, filename );
        // A merged path that starts with '#' is returned without the '#' and skips the storage
        // directory lookup.
        if ( result.startsWith("#") )
            return result.substring(1);

        File file;
        // Below API 23 the path goes under shared external storage; from API 23 on it goes under
        // the app's private external directory.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            file = SSFileHelper.getSharedExternalFile( result );
        } else {
            file = SSFileHelper.getPrivateExternalFile( result );
        }

        return file.getAbsolutePath();
    }

    @Deprecated
    public String convertToLocalFilePath(String filename)
    {
        return SSFileHelper.getPrivateLocalFile( filename ).getAbsolutePath();
    }

    @Deprecated
    public boolean deleteFileInExternal(String path, String filename)
    {
        File file = new File( convertToExternalFilePath( path, filename ) );
        // A missing file returns false, the same as a failed delete.
        if ( file.exists() )
            return file.delete();

        return false;
    }

    @Deprecated
    public boolean deleteFileInLocal(String filename)
    {
        String finalPath = convertToLocalFilePath( filename );

        File file = new File( finalPath );
        if ( file.exists() )
            return file.delete();

        return false;
    }

    @Deprecated
    public int safeLongToInt(long value)
    {
        // A long outside the int range throws: 3,000,000,000 exceeds 2,147,483,647, so the size
        // getters throw for files that large.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    @Deprecated
    public boolean checkFileExistInLocal(String filename)
    {
        File file = new File( convertToLocalFilePath( filename ) );
        if ( file.exists() )
            return true;

        return false;
    }

    @Deprecated
    public boolean checkFileExistInExternal(String path, String filename)
    {
        File file = new File( convertToExternalFilePath( path, filename ) );
        if ( file.exists() )
            return true;

        return false;
    }

    @Deprecated
    public int getFileSizeInExternal(String path, String filename )
    {
        // A missing file reports a size of 0.
        int filesize = 0;

        File file = new File( convertToExternalFilePath( path, filename ) );
        if ( file.exists() )
            filesize = safeLongToInt( file.length() );

        return filesize;
    }

    @Deprecated
    public int getFileSizeInLocal(String filename)
    {
        int filesize = 0;

        File file = new File( convertToLocalFilePath( filename ) );
        if ( file.exists() )
            filesize = safeLongToInt( file.length() );

        return filesize;
    }

    @Deprecated
    public boolean writeFileToLocal(byte[] bytes, String filename)
    {
        String absFilePath = convertToLocalFilePath( filename );

        File file = new File( absFilePath );
        return SSFileHelper.writeBytesToFile( file, bytes );
    }

    /**
     * <pre>
     * file 과 비슷하게 raw 리소스에 저장된 리소스에 텍스트 파일을 읽는다.
     * </pre>
     */
    @Deprecated
    public String readTextFileFromRawResource(int resourceId)
    {
        // Returns null when no application context was available at construction or when the raw
        // resource yields no bytes; bytes are decoded with the platform default charset.
        if ( mApp == null )
            return null;

        byte[] bytes = SSFileHelper.readBytesFromRaw(resourceId);
        if ( bytes == null )
            return null;

        return new String(bytes);
    }

    @Deprecated
    public boolean writeTextFileToLocal(String content, String filename)
    {
        // The text is encoded with the platform default charset.
        return writeFileToLocal( content.getBytes(), filename );
    }

    @Deprecated
    public boolean checkExternalStorageAvailable()
    {
        // Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
            return true;

        return false;
    }

    @Deprecated
    @SuppressLint("NewApi")
    public long getStorageSizeFromLocal()
    {
        StatFs stat = new StatFs(mApp.getFilesDir().getAbsolutePath());
        // Before API 18 the block count and block size are both widened to long before
        // multiplying, since 1,000,000 blocks of 4096 bytes is 4,096,000,000, which would overflow
        // an int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        else
            return stat.getAvailableBytes();
    }

    @Deprecated
    @SuppressLint("NewApi")
    public long getStorageSizeFromExternal()
    {
        // Same calculation as the local version, run on the app's external files directory.
        StatFs stat = new StatFs(mApp.getExternalFilesDir(null).getAbsolutePath());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        else
            return stat.getAvailableBytes();
    }

    @Deprecated
    public String readTextFileFromLocalWithEncoding(String filePath, String encoding)
    {
        byte[] data;
        data = readFileFromLocal( filePath );

        String buffString = "";
        // A missing or empty file returns "" instead of null, and so does an unknown encoding
        // name, after logging.
        if ( data != null && data.length > 0 )
        {
            try
            {
                buffString = new String( data, encoding );
            }
            catch ( Exception e )
            {
                Log.e( "ssfilehelper", "", e );
            }
        }

        return buffString;
    }

    @Deprecated
    public byte[] readFileFromLocal(String filePath)
    {
        // A size of 0, which also covers a missing file, returns null; a size over the int range
        // throws from safeLongToInt, which sits outside the try block.
        int fileSize = getFileSizeInLocal( filePath );
        if ( fileSize <= 0 )
            return null;

        byte[] buff = new byte[fileSize];

        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream( convertToLocalFilePath( filePath ) );
            inputStream.read( buff );
        }
        catch ( Exception e )
        {
            // Any open or read failure returns null; the finally block still closes a stream that
            // was opened.
            return null;
        }
        finally
        {
            if ( inputStream != null )
            {
                try
                {
                    inputStream.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        return buff;
    }

    @Deprecated
    public String readTextFileFromLocal(String filename)
    {
        return readTextFileFromLocalWithEncoding( filename, "UTF-8" );
    }

    @Deprecated
    public String getMD5InExternal(String path, String filename)
    {
        String filepath = convertToExternalFilePath( path, filename );

        File file = new File( filepath );
        String md5 = SSFileHelper.getMD5(file);

        // A null hash from SSFileHelper is returned as "".
        return (md5 == null) ? "" : md5;
    }

    @Deprecated
    public String getMD5InLocal(String filename)
    {
        String filepath = convertToLocalFilePath( filename );

        File file = new File( filepath );
        String md5 = SSFileHelper.getMD5(file);

        return (md5 == null) ? "" : md5;
    }

}
