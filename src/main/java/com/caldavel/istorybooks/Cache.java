/*
 * Downloads URLs over HTTP and keeps each one as a file, either in the app's private files or in a
 * directory on external storage, chosen by a saved preference. getFile turns a URL into a file
 * name and returns the cached copy when it is fresh enough; otherwise it fetches the URL and
 * writes it through fetch before returning it, and get wraps the result as a stream. The first
 * response's JSESSIONID cookie is saved as a device id and then sent as a cookie, and appended to
 * any referer, on later requests. makeRoom deletes the least recently touched files once usage
 * passes a share of the space, and switching storage with saving clears the old location.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cache {
    private static final String TAG = "Cache";
    /**
     * Key under this class's preferences that holds whether files live on external storage.
     */
    private static final String EXTERNAL_STORAGE_KEY = "externalStorage";

    private Context context;
    private String deviceId;
    private boolean externalStorage = false;
    /**
     * Grouped, two-decimal number format that formatSize uses for log output.
     */
    private static final DecimalFormat sizeFormat = new DecimalFormat( "###,###,###,##0.00" );

    public Cache(Context context){
        this.context = context;
        externalStorage = Util.getPreference( context, TAG, EXTERNAL_STORAGE_KEY, false );
        // If external storage was chosen but is not mounted now, checkStorage falls back to
        // internal storage and saves that choice.
        checkStorage();
    }

    public FileInputStream get(String url) {
        return get( url, null, 0 );
    }
    
    /**
     * Returns null when the URL is null or no file could be obtained. External files are opened by
     * absolute path, and internal ones by bare name through openFileInput, because getFileObject
     * put them in the app files directory.
     */
    public FileInputStream get(String url, String referer, long refreshInterval) {
        File file = getFile( url, referer, refreshInterval );
        if( file == null ) {
            return null;
        }
        FileInputStream is = null;
        try {
            is = externalStorage ? new FileInputStream( file.getAbsoluteFile() ) : context.openFileInput( file.getName() );
        } catch( FileNotFoundException e ) {
            // A missing file yields null
        }
        return is;
    }
    
    public File getFile(String url) {
        return getFile( url, null, 0 );
    }
    
    /**
     * refreshInterval is in milliseconds, and 0 accepts any cached copy however old. referer is
     * passed on to fetch.
     */
    public File getFile(String url, String referer, long refreshInterval) {
        if( url == null ) {
            return null;
        }
        
        // add in the baseUrl if necessary
        if( !url.startsWith("http:") ) {
            // URLs not starting with "http:" are treated as relative and prefixed with the baseUrl
            // string resource.
            url = prepare( url );
        }
        
        String fileName = getFileName( url );
        File file = getFileObject( url );
        
        Log.i( TAG, "url: " + url );
        Log.i( TAG, "fileName: " + fileName );
        Log.i( TAG, "file: " + file );
        
        // At most two passes. The first returns a fresh cached file or fetches it; the second
        // returns what that fetch wrote. For example, with refreshInterval set to one day, a
        // 25-hour-old file and a network, the interval is zeroed and the file refetched, so the
        // second pass accepts the new copy. Without a network the stale file is returned as it is.
        for( int i=0; i<2; i++ ) {
            if( file.exists() ) {
                if( refreshInterval>0 && hasNetwork() && 
                        System.currentTimeMillis() - file.lastModified() > refreshInterval ) {
                    Log.i( TAG, "Forcing a reload: " + file.getName() + ", lastModified: " + 
                            new Date( file.lastModified() ) );
                    refreshInterval = 0;
                } else {
                    Log.i( TAG, "File found in cache: " + file.getName() + ", lastModified: " + 
                            new Date( file.lastModified() ) );
                    // Non-XML files get their modified time bumped on a hit, so makeRoom treats
                    // them as recently used. XML files keep their download time, so their age
                    // check still measures time since download.
                    if( i==0 && !file.getName().endsWith( ".xml" ) ) {
                        // Update last modified time so this stays in the cache longer
                        file.setLastModified( System.currentTimeMillis() );
                    }
                    return file;
                }
            } else {
                Log.i( TAG, "File NOT found in cache!!!" );
            }
            
            // If the file is missing or stale, then fetch it
            fetch( url, externalStorage ? file.getAbsolutePath() : fileName, referer );
        }
        
        // Null when both fetch attempts left no file.
        return file.exists() ? file : null;
    }
    
    /**
     * The URL is resolved as getFile does it, with the baseUrl added in if necessary.
     */
    public boolean needDownload(String url) {
        // Only checks that the file exists, and ignores staleness.
        File file = getFileObject( url.startsWith("http:") ? url : prepare( url ) );
        return !file.exists();
    }
    
    public String getDeviceId() {
        if( deviceId == null ) {
            // The id is read from preferences once and then kept in memory.
            SharedPreferences preferences = context.
                getSharedPreferences( Util.getPreferenceName( context, TAG ), Context.MODE_PRIVATE );
            deviceId = preferences.getString( "DEVICE_ID", null );
        }
        Log.i( TAG, "Using DEVICE_ID:" + deviceId );
        return deviceId;
    }

    /**
     * The pattern needs more text after the semicolon: "JSESSIONID=abc123; Path=/" yields
     * "abc123", but a bare "JSESSIONID=abc123" does not match and nothing is stored.
     */
    private void setDeviceId(String cookie) {
        Pattern pattern = Pattern.compile( "JSESSIONID=([^;]+);.+" );
        // A response without a Set-Cookie header stores nothing either.
        Matcher m = pattern.matcher( cookie == null ? "" : cookie );
        
        if( !m.find() ) {
            // Don't have a valid cookie
            Log.e( TAG, "INVALID COOKIE" );
            return;
        }
        
        this.deviceId = m.group( 1 );
        Log.i( TAG, "Setting DEVICE_ID=" + deviceId );
        
        SharedPreferences settings = context.
            getSharedPreferences( Util.getPreferenceName( context, TAG ), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = settings.edit();
        editor.putString( "DEVICE_ID", deviceId );
        editor.commit();
    }

    private File getFileObject(String url) {
        return externalStorage ? new File( getExternalStorageDir(), getFileName( url ) ) :
                context.getFileStreamPath( getFileName( url ) );
    }

    private String getFileName(String url) {
        String fileName = null;
        int dotPos = url.lastIndexOf( '.' );
        
        if( dotPos == -1 ) {
            fileName = url.replaceAll( "[^a-zA-Z0-9]+", "-" );
        } else {
            fileName = url.substring( 0, dotPos ).replaceAll( "[^a-zA-Z0-9]+","-" );
            fileName = fileName + url.substring( dotPos );
        }
        
        return fileName;
    }

    private String prepare(String url) {
        return context.getString( R.string.baseUrl ) + url;
    }
    
    /**
     * Returns true only when the whole body was written. A partly written file is deleted, and
     * fileName is an absolute path for external storage or a bare name for internal storage.
     */
    private boolean fetch(String url, String fileName, String referer) {
        InputStream is = null;
        boolean downloadComplete = false;
        
        Log.i( TAG, "starting to fetch to " + fileName );
        
        // FETCH the file.
        try {
            // When no id is known yet, the request goes out without a cookie and the id is taken
            // from this response's Set-Cookie header.
            String deviceId = getDeviceId();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            
            if( deviceId != null ) {
                String cookie = "JSESSIONID=" + deviceId;
                Log.i( TAG, "Cookie: " + cookie );
                c.setRequestProperty ("Cookie", cookie );
            }
            if( referer != null ) {
                if( deviceId != null ) {
                    // For example, referer "home" with id "abc123" is sent as "home/abc123".
                    referer += "/" + deviceId;
                }
                Log.i( TAG, "Referer: " + referer );
                c.setRequestProperty ("Referer", referer );
            }
            is = c.getInputStream();
            if( deviceId == null ) {
                String cookie = c.getHeaderField( "Set-Cookie" );
                setDeviceId( cookie );
            }
        } catch( Exception e ) {
            Log.e( TAG, "FAILED TO FETCH URL", e );
            return false;
        }

        // CACHE the file.
        try {
            try {
                FileOutputStream fos = null;
                if( externalStorage ) {
                    fos = new FileOutputStream( fileName );
                } else {
                    fos = context.openFileOutput( fileName, Context.MODE_PRIVATE );
                }
                
                // Copies in 4096-byte chunks until read returns -1, counting bytes only for the
                // log.
                int SIZE = 4096;
                int totalSize = 0;
                try {
                    while( true ) {
                        byte[] b = new byte[SIZE];
                        int size = is.read(b);
                        if( size < 0 ) {
                            break;
                        }
                        totalSize += size;
                        fos.write(b, 0, size);
                    }
                    Log.i( TAG, "downloaded " + totalSize + " bytes" );
                    downloadComplete = true;
                } catch( Exception ex ) {
                    Log.e(TAG, "ERROR AFTER FILE STARTED DOWNLOAD");
                } finally {
                    // The output is closed before a partial file is deleted. Read and write errors
                    // are logged, and the method returns false.
                    fos.close();
                    if( !downloadComplete ) { 
                        Log.e( TAG, "DELETING FILE " + fileName );
                        ( externalStorage ? new File( fileName ) : context.getFileStreamPath( fileName ) ).delete();
                    }
                }
            } finally {
                // The input stream is closed whether or not writing succeeded.
                is.close();
            }
        } catch( Exception e ) {
            Log.e( TAG, "FAILED TO FETCH URL", e );
            return false;
        }
        return downloadComplete;
    }
    
    /**
     * An exception in this check, such as having no active network, is logged and yields false.
     */
    private boolean hasNetwork() {
        boolean hasNetwork = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            Log.i( TAG, info.toString() );
            hasNetwork = info.isAvailable();
        } catch( Exception e ) {
            Log.e( TAG, "FAILED TO CHECK CONNECTIVITY", e );
        }
        return hasNetwork;
    }
    
    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    public boolean canStoreExternal() {
        String state = Environment.getExternalStorageState();
        Log.i( TAG, "ext storage state: " + state );
        
        return Environment.MEDIA_MOUNTED.equals( state );
    }

    public boolean isExternalStorageSet() {
        // Reports whether a choice was ever saved, whatever its value.
        return Util.containsKey( context, TAG, EXTERNAL_STORAGE_KEY );
    }
    
    public boolean isExternalStorage() {
        return externalStorage;
    }

    public void setExternalStorage(boolean externalStorage) {
        setExternalStorage( externalStorage, true );
    }
    
    /**
     * With save false, only the in-memory flag changes, and nothing is cleared or stored. With
     * save true and a changed value, clear runs while the flag still holds the old value, so it
     * empties the old location.
     */
    public void setExternalStorage(boolean externalStorage, boolean save) {
        if( this.externalStorage != externalStorage ) {
        	if( save ) clear();
        }

        this.externalStorage = externalStorage;

        if( save ) Util.setPreference( context, TAG, EXTERNAL_STORAGE_KEY, externalStorage );
    }

    public boolean checkStorage() {
        // Internal storage needs no check.
        if( !this.externalStorage ) {
            return this.externalStorage;
        }
        
        if( !canStoreExternal() ) {
        	// There is no usable external storage
            setExternalStorage( false );
        }
        return externalStorage;
    }

    private File getExternalStorageDir() {
        // The directory is created if needed and its .nomedia marker is checked on every call.
        File dir = new File( Environment.getExternalStorageDirectory(), 
                "/Android/data/" + context.getPackageName() + "/files/" );
        dir.mkdirs();
        setNoMedia( dir );
        return dir;
    }

    /**
     * A .nomedia file tells the media scanner to skip the directory, so cached images stay out of
     * galleries. Failures are only logged.
     */
    private void setNoMedia( File dir ) {
        try {
            File nomedia = new File( dir, ".nomedia" );
            if( !nomedia.exists() ) nomedia.createNewFile();
        } catch( Exception e ) {
            Log.e( TAG, "FAILED TO CHECK .nomedia", e );
        }
    }
    
    /**
     * Deletes each writable entry in the current storage directory and shows the cleanup message
     * first. Errors are logged and not thrown.
     */
    private void clear() {
        try {
            Toast.makeText( context, R.string.storageCleanupMessage, 
                    Toast.LENGTH_SHORT ).show();
            File dir = externalStorage ? getExternalStorageDir() : context.getFilesDir();
            Log.i( TAG, "deleting contents of dir: " + dir.getAbsolutePath() );
            String[] arr = dir.list();
            int count = 0;
            
            if( arr != null && arr.length>0 ) {
                for(int i=0; i<arr.length; i++) {
                    File file = new File( dir, arr[i] );
                    if( file.canWrite() ) {
                        file.delete();
                        count++;
                    }
                }
            }
            
            Log.i( TAG, "Deleted " + count + " files" );
        } catch( Exception e ) {
            Log.e( TAG, "FAILED TO CLEAR CACHE", e );
        }
    }

    /**
     * Sets a budget of maxPercent of (bytes in use plus free bytes), less one average book. For
     * example, 100 MB used, 900 MB free, 50 percent and an avgBookSize of 20 give 480 MB. Files
     * are then kept newest first while they fit, and any file that would pass the budget is
     * deleted even if smaller, older ones still fit. With files of 300, 200 and 100 MB, it keeps
     * 300, deletes 200 and keeps 100.
     */
    public void makeRoom() {
    	try {
            File dir = externalStorage ? getExternalStorageDir() : context.getFilesDir();
            Log.i( TAG, "making room in dir: " + dir.getAbsolutePath() );
            File[] arr = dir.listFiles();
            
            // With fewer than two files, nothing is trimmed.
            if( arr != null && arr.length>=2 ) {
                ArrayList<File> files = new ArrayList<File>( arr.length );
                long usedBytes = 0;
                for( int i=0; i<arr.length; i++ ) {
                    files.add( arr[i] );
                    usedBytes += arr[i].length();
                }

                StatFs stats = new StatFs( dir.getAbsolutePath() );
                long freeBlocks = stats.getAvailableBlocks();
                long availableBytes = usedBytes + ( freeBlocks * stats.getBlockSize() );
                int  maxPercent = externalStorage ? 
                        context.getResources().getInteger( R.integer.maxExternalStoragePercent ) : 
                        context.getResources().getInteger( R.integer.maxInternalStoragePercent );
                // Computed in double and then truncated to whole bytes.
                long maxBytes = (long) ( (double) availableBytes * maxPercent / 100 );
                long avgBookSize = context.getResources().getInteger( R.integer.avgBookSize );
                // avgBookSize is in megabytes, so this leaves room for one more download.
                maxBytes -= avgBookSize * 1024 * 1024;
                Log.i( TAG, files.size() + " files using " + formatSize( usedBytes ) + " of " + formatSize( maxBytes ) );
                
                if( usedBytes > maxBytes ) {
                    Log.i( TAG, "sorting files" );
                    // Newest files first
                    Collections.sort( files, new Comparator<File>() {
						public int compare( File f0, File f1 ) {
							// Arguments are swapped for a descending order, newest modified time
							// first.
							return Long.compare( f1.lastModified(), f0.lastModified() );
						}
                    });

                    Log.i( TAG, "deleting old files" );
                    int count = 0; 
                    // From here, usedBytes counts only the files that are kept.
                    usedBytes = 0;
                    
                    for( Iterator<File> it=files.iterator(); it.hasNext(); ) {
                        File file = it.next();
                        Log.i( TAG, "lastModified: " + new Date( file.lastModified() ) + 
                                ", size: " + formatSize( file.length() ) + ", used: " + formatSize( usedBytes ) );
                        if( usedBytes + file.length() > maxBytes ) {
                            if( file.canWrite() ) {
                                Log.i( TAG, "deleting " + file.getAbsolutePath() );
                                file.delete();
                                count++;
                            }
                        } else {
                            usedBytes += file.length();
                        }
                    }
                    
                    Log.i( TAG, "Deleted " + count + " files" );
                }
            }
        } catch( Exception e ) {
            Log.e( TAG, "FAILED TO MAKE ROOM", e );
        }
    }
    
    /**
     * Bytes to megabytes with two decimals, so 1572864 prints as "1.50mb".
     */
    private String formatSize(long size) {
        double val = size;
        val = val / (1024 * 1024);
        return sizeFormat.format( val ) + "mb";
    }

}
