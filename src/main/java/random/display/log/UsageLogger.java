/*
 * Queues usage logs in memory and uploads them from a background thread. getInstance lazily
 * creates the single instance and starts the thread, and addUsageLog appends under the instance
 * lock. Every 10 seconds, doUpload drains the queue into a JSON array and posts it, URL-encoded,
 * as the data form field. Calling stop makes the loop end after its current sleep and upload.
 */
package random.display.log;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import random.display.utils.HttpClientUtils;

/**
 * A client side logger collecting usage logs and periodically
 * posting them to the server
 */
public class UsageLogger {
	
	private static final String URL_LOGGER = "http://stats.example/stat.php";
	
	public static UsageLogger getInstance() {
		synchronized (UsageLogger.class) {
			if (m_Instance == null) {
				m_Instance = new UsageLogger();
				// Started inside the class lock, so getInstance creates only one upload thread.
				m_Instance.run();
			}
		}
		return m_Instance;
	}
	
	public void addUsageLog(final UsageLog ul) {
		synchronized (this) {
			this.m_Queue.add(ul);
		}
	}
	
	public void stop() {
		this.m_Run = false;
	}
	
	public void run() {
		this.m_Run = true;
		this.m_UploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (m_Run) {
					try {
						Thread.sleep(10 * 1000);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
					doUpload();
				}
			}
		});
		this.m_UploadThread.start();
	}

	private void doUpload() {
		synchronized (this) {
			if (this.m_Queue.size() == 0) {
				return;
			}
		}

		final JSONArray jsArray = new JSONArray();
		synchronized (this) {
			for (final UsageLog ul : this.m_Queue) {
				try {
					jsArray.put(ul.toJSON());
				} catch (final JSONException e) {
					Log.e("UsageLogger", "convert to json error", e);
				}
			}
			// The queue is cleared before posting, so a batch whose post fails is not retried;
			// entries that fail JSON conversion are only logged.
			this.m_Queue.clear();
		}
		
		final String strJSON = jsArray.toString();
		try {
			HttpClientUtils.doPost(URL_LOGGER, "data=" + URLEncoder.encode(strJSON));
		} catch (final IOException e) {
			Log.e("UsageLogger", "post to server error", e);
		}
	}

	private volatile boolean m_Run;
	private Thread m_UploadThread;
	private List<UsageLog> m_Queue = new ArrayList<UsageLog>();
	private static UsageLogger m_Instance;

}
