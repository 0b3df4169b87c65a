/*
 * Runs on the looper it is given, which is the main looper when DownloadManager builds it. For
 * message code 2 only, it passes the manager's current items to its listener when both are set.
 */
package sdk.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import sdk.common.util.log.Logger;

/*
 * 描述	    ：下载控制
 */
class DownloadHandler extends Handler{

	final DownloadManager manager;
	DownloadHandler(DownloadManager manager,Looper looper)
	{
		super(looper);
		this.manager = manager;
	}
    @Override
    public void handleMessage(Message msg) 
    {
		Logger.log("PushSdk", "msg.what = " + msg.what + " msg = " + msg.toString());

    	switch(msg.what)
    	{
    	case 2:
    		if(manager.listener!=null&&manager.items!=null)
    			manager.listener.onItemsReady(manager.items);
    		break;
    	}
    }

	
}
