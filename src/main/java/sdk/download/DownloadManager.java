/*
 * Lazily creates one manager per process that starts DownloadService and queues downloads by
 * inserting rows into the Downloads content provider. Each insert yields the new row id, which
 * removeDownload later deletes by. Items and the listener live here so DownloadHandler, bound to
 * the main looper, can hand the items to the listener on the main thread.
 */
package sdk.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.util.Collection;

import sdk.common.util.log.Logger;

/*
 * 描述 ：下载控制
 */
public class DownloadManager 
{

	private Context context;
	public Collection items;
	DownloadListener listener;
	Handler handler;
	
	static DownloadManager instance;
	
	static String downloadDir = "/sdk/Downloads";
	
    String[] projection = new String[] {
            "_id", "_data", "hint",
            "status", "total_bytes",
            "current_bytes"
    };

	public void setItems(Collection items) {
		if(this.items!=items)
		 this.items = items;
	}
	
	
	
	private DownloadManager(Context context)
	{
		this.context = context;
		handler = new DownloadHandler(this,context.getMainLooper());
		context.startService(new Intent(context,DownloadService.class));
	}
	
	public  static DownloadManager getInstance(Context context)
	{
		// Not synchronized; the Context from the first call is kept for the singleton's lifetime
		// and later contexts are ignored.
		if(instance ==null)
		   instance = new DownloadManager(context);
		return instance;
			
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
    private int insertRow(ContentValues vals) 
    {
        ContentResolver resolver = context.getContentResolver();
        // Every inserted row gets the current time in milliseconds under data_10.
        vals.put("data_10", String.valueOf(System.currentTimeMillis() ));
        Logger.e("SdkDownLoader", "downLoadTimeOut newTask : time: "+String.valueOf(System.currentTimeMillis() ));
        Uri insertedUri = resolver.insert(Downloads.CONTENT_URI, vals);
        // The second path segment of the returned URI is parsed as the row id; a null URI or
        // non-numeric segment throws.
        return Integer.parseInt(insertedUri.getPathSegments().get(1));
    }
     
    /**
     * icon 下载
     */
    public int addIconDownload(String uri, String hint,String local,int isWebIcon)
    {
    	ContentValues values = new ContentValues();
    	if(local!=null)
    	 values.put("data_6", local);
    	
    	values.put("iswebicon", isWebIcon);
    	
    	
    	return addDownload(uri, hint, values,null);
    }
    
    public int addDownload(String uri, String hint, ContentValues values, String description) 
    {
        
        ContentValues vals = new ContentValues();
        if (values != null) {
            // Caller values are copied first so the fixed keys set below override any of the same
            // name.
            vals.putAll(values);
        }
        
        vals.put("destination", 0);

        if (uri != null) {
            vals.put("uri", uri);
        }

        if (hint != null) {
            // Asterisks are stripped, e.g. "a*b*" becomes "ab".
            vals.put("hint", hint.replaceAll("\\*", ""));
        }
		if (description != null) {
			vals.put("description", description);
		}
		return insertRow(vals);
	}
    
    /**
     * remove download task.
     */
    public boolean removeDownload(int id)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        resolver.delete(uri, null, null);
        // Returns true whatever the delete affected.
        return true;
    }
    
}
