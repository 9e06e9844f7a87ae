/*
 * Downloads a text file with HTTP GET on a background task and reports the result to a Handler as
 * a Message. Its what code gives the outcome: 2 with the text as obj, 1 when the body is empty or
 * markup was found, 0 when the status is not 200, and -1 on an exception. load stores the handler
 * and url, then starts a FetchTask, which copies the handler when it is built. fetch runs off the
 * main thread, and deliver runs after it completes. Lines are joined with no line breaks, and a
 * line that looks like markup throws away everything read so far.
 */
package com.ixrovik.presencepro.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ixrovik.presencepro.interfaces.ContentLoader;
import com.ixrovik.presencepro.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileFetcher implements ContentLoader {
	
	private Handler handler = null;
	
	private FetchTask task = null;
	
	private String url = null;
	private static String logTag = "a";
	
	/**
	 * Matches paired tags, self-closing tags, or an entity such as &amp;. DOTALL lets .* span line
	 * breaks.
	 */
	public static class MarkupDetector {
		
		/**
		 * For example "<b>x</b>", "<br/>" and "&amp;" each match, while "a < b" does not.
		 */
		public static final Pattern pattern = Pattern.compile("(\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>.*\\</\\w+\\>)|(\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)/\\>)|(&[a-zA-Z][a-zA-Z0-9]+;)", Pattern.DOTALL);

		/**
		 * Determines whether the given string contains markup code.
		 *
		 * @param content the content to check
		 * 
		 * @return true if the content contains markup
		 */
		public static boolean containsMarkup(String content) {

			// A null content counts as having no markup.
			if (content != null) {
				Matcher matcher = pattern.matcher(content);

				return matcher.find();
			}

			return false;
		}
	}
	
	@Override
	public void load(Handler handler, String url) {
		
		this.handler = handler;
		this.url = url;

		this.task = new FetchTask();
		// Each call replaces the task field, so only the most recent task clears it in deliver.
		this.task.execute(new String[]{this.url});
	}

	private class FetchTask extends AsyncTask {

		/**
		 * Captured when the task is built, so a later load with another handler does not redirect
		 * this task's result.
		 */
		private Handler handler = FileFetcher.this.handler;

		@Override
		protected Object doInBackground(Object[] objs) {
			return fetch((String[]) objs);
		}
		
		@Override
		protected void onPostExecute(Object obj) {
			deliver((Message) obj);
		}

		protected Message fetch(String... url) {

			HttpURLConnection urlConnection = null;
			InputStreamReader in;
			StringBuffer strBuff = new StringBuffer();

			String tempStr = "";
			
			// Obtained before the try, so every path, including the exception path, returns a
			// message from this handler.
			Message msg = handler.obtainMessage();
			
			try {
				String fileExtPath = url[0];
				
				URL urlObj = new URL(fileExtPath);
				
				urlConnection = (HttpURLConnection) urlObj.openConnection();
				urlConnection.setRequestMethod("GET");

				if(urlConnection != null && urlConnection.getResponseCode() == 200) {
					
					in = new InputStreamReader(urlConnection.getInputStream());

					BufferedReader br = new BufferedReader(in);

					while (true) {

						tempStr = br.readLine();

						Logger.debug(logTag, "line = " + tempStr);

						if (tempStr == null) {
							break;
						}
						
						boolean hasMarkup = MarkupDetector.containsMarkup(tempStr);
						
						if(!hasMarkup) {
							// Appended with no separator, so "a" and "b" on two lines become "ab".
							strBuff.append(tempStr);
						}
						else {
							// Throws away all text read so far; the empty buffer then yields
							// result code 1 below.
							strBuff.setLength(0);
							break;
						}
					}

					br.close();
					
					urlConnection.disconnect();

					String response = strBuff.toString();
					
					if (response.equals("")) {
						msg.what = 1;
						
						Logger.debug(logTag, "No Strings in  file");
					}
					else {
						msg.what = 2;
						msg.obj = response;
					}
				}
				else  {
					
					Logger.debug(logTag, "NO_FILE_EXISTENCE");
					msg.what = 0;
				} 
			}
			catch(Exception e) {
				
				e.printStackTrace();
				msg.what = -1;
			}
			finally {
				if (urlConnection != null) {
					// Runs on every path, so the connection is also released when reading throws.
					urlConnection.disconnect();
				}
			}
			
			return msg;
		}
		
		protected void deliver(Message msg) {
			
			if(handler != null) { 
				
				handler.sendMessage(msg);
				// Cleared after sending, so the message goes out at most once.
				handler = null;
			}
			
			// Clears the outer task field only if no newer load has replaced it.
			cancel(true);
			if (task == this) {
				task = null;
			}
		}
	}
}
