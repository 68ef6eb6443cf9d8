/*
 * Requests the media list of one collection as a JSON array from baseUrl on AsyncTask2's
 * background executor, keeps it in the public media field and passes the task to activity.onEvent.
 * A bad URL, an I/O error, a status other than 200 or 304, or unparsable content all give null.
 * That null is stored and reported the same way.
 */
package it.ixnenex.kyms.task;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import it.ixnenex.kyms.util.AsyncTask2;

public class FetchMediaTask extends BaseTask<JSONArray> implements TaskOutput {
	
	public JSONArray media;
	
	private String baseUrl;
	
	private long collectionId;

	@Override
	public void onResult(JSONArray media) {
		setMedia(media);
	}
	
	@Override
	public JSONArray doInBackground() {
		return fetchMedia();
	}
	
	public static FetchMediaTask create(String baseUrl, long collectionId) {
		FetchMediaTask task = new FetchMediaTask();
		task.autoStart = true;
		task.executor = AsyncTask2.BACKGROUND_EXECUTOR;
		task.baseUrl = baseUrl;
		task.collectionId = collectionId;
		return task;
	}
	
	public JSONArray fetchMedia() {
		try {
			// The absolute path replaces any path of baseUrl, and collectionId is appended as a
			// decimal query value; for example, 42 gives /jsonMedia?collectionId=42.
			HttpURLConnection urlConnection = (HttpURLConnection)new URI(baseUrl).resolve("/jsonMedia?collectionId=" + collectionId).toURL().openConnection();
			try {
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);

				urlConnection.connect();
				// An error status such as 404 makes getInputStream throw, so that case reaches the
				// IOException catch and returns null.
				InputStreamReader in = new InputStreamReader(urlConnection.getInputStream(), Charsets.UTF_8);
				
				try {
					int response = urlConnection.getResponseCode();
					switch (response) {
						default:
							break;
						case HttpStatus.SC_OK:
						case HttpStatus.SC_NOT_MODIFIED:
							String content = CharStreams.toString(in);
							return new JSONArray(content);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The reader is closed on every path out of the switch, and the connection is
					// disconnected after it.
					in.close();
				}

			} finally {
			
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void setMedia(JSONArray media) {
		this.media = media;
		activity.onEvent(this);
	}
}
