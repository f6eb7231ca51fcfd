/*
 * Downloads a URL either as text or as a file saved to disk, and unpacks zip downloads and reads
 * back the extracted text. download chooses the mode from the ".zip" suffix and calls fetch. fetch
 * uses a shared OkHttp client, or a plain HttpURLConnection path that follows one redirect when
 * the cancel check is present but inactive. In stream mode the result is "OK" or "NOK"; in text
 * mode it is the body or null. Failures are logged with the URL and end in "" or null rather than
 * an exception.
 */
package com.velbevik.net;

import com.velbevik.dao.services.CancelCheck;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ErrorLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

/////////////////////////////////////////////////
/**
 * HTTP downloader using OkHttp3 (execute based) with an HttpURLConnection fallback
 */
/////////////////////////////////////////////////
// HttpDownloader
/////////////////////////////////////////////////
public final class HttpDownloader
{
	/**
	 * Created lazily by getClient and shared by every call. fetch derives per-call copies from it
	 * with their own timeouts.
	 */
	private static OkHttpClient client;
	
	// download
	// -----------------------------------------------------------------------------------------
	public static String download(final String url, final String downloadPath, final CancelCheck cancel) throws Exception
	{
	    try
        {
            String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
            String zipname = filename.replaceAll(".zip", "");
            boolean isZip = url.endsWith(".zip");
            
            if (isZip)
            {
                String savepath = downloadPath + "/" + filename;

                // A "NOK" or null result from fetch falls through to the empty-string return, so a
                // failed zip download yields "".
                if ("OK".equalsIgnoreCase(fetch(url, isZip, savepath, cancel, 30000, 30000)))
                {
                    // unzip
                    AppUtils.extractZip(savepath, downloadPath, false, null, null);
                    return AppUtils.readFileText(downloadPath + "/" + zipname);
                }
                else
                {
                    return "";
                }
            }
            else
            {
                // For non-zip URLs the text result is returned as is, so it can be null when the
                // request fails.
                return fetch(url, isZip, null, cancel, 30000, 30000);
            }
        }
        catch (Exception ex)
        {
            // Any exception, including one from extraction or reading the file, is logged and
            // turned into "".
            ErrorLogger.logError(" with url >" + url + "<");
        }

        return "";
	}
	
	// fetch
	// -----------------------------------------------------------------------------------------
	public static String fetch(final String url, final boolean asStream, final String outputPath, final CancelCheck cancel, int readTimeout, int connectTimeout) throws Exception
    {
        // A non-null cancel check that is not active sends the request down the HttpURLConnection
        // path instead of OkHttp.
        if ((cancel != null) && (!cancel.isActive()))
            return fetchRedirect(url, asStream, outputPath);

        Request request = new Request.Builder()
            .url(url)
            .build();

		// newBuilder copies the shared client with the given timeouts. The try-with-resources
		// statement closes the response whether the method returns or throws.
		try (Response response = getClient().newBuilder().readTimeout(readTimeout, TimeUnit.MILLISECONDS).connectTimeout(connectTimeout, TimeUnit.MILLISECONDS).build().newCall(request).execute())
		{
			if (asStream)
            {
				// Stream mode saves the body without checking isSuccessful first. The outcome
				// depends only on saveResponseBody.
				if (AppUtils.saveResponseBody(response, outputPath))
					return "OK";
				else
					return "NOK";
			}
			else
            {
				if (response.isSuccessful())
				{
				    ResponseBody body = response.body();
				    
					if (body != null)
						return body.string();
				}
			}
		}
		catch (final Exception ex)
        {
            ErrorLogger.logError(" with url >" + url + "<");
		}
			
		// Reached on an unsuccessful response, a missing body, or a caught exception.
		return null;
	}

    // fetchRedirect
    // -----------------------------------------------------------------------------------------
    /**
     * Fetches a URL, following one redirect
     */
    // -----------------------------------------------------------------------------------------
    private static String fetchRedirect(final String url, final boolean asStream, final String outputPath) throws Exception
    {
        HttpURLConnection conn = null;

        try
        {
            // Both connections use 30-second timeouts, regardless of the timeouts passed to fetch.
            conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.connect();

            int status = conn.getResponseCode();
            String redirect = null;
            String cookie = null;

            switch (status)
            {
                case HttpURLConnection.HTTP_OK:
                    if (asStream)
                    {
                        boolean saved = AppUtils.saveStream(conn.getInputStream(), outputPath);

                        if (saved)
                            return "OK";
                        else
                            return "NOK";
                    }
                    else
                    {
                        return AppUtils.readStreamText(conn.getInputStream());
                    }

                // Follows exactly one redirect for 301, 302 and 303. Any other status ends in
                // null.
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    redirect = conn.getHeaderField("Location");
                    // The Set-Cookie value from the redirect response is sent back as the Cookie
                    // header of the second request.
                    cookie = conn.getHeaderField("Set-Cookie");

                    // conn is reassigned here, so the finally block closes the second connection.
                    conn = (HttpURLConnection)new URL(redirect).openConnection();
                    conn.setRequestProperty("Cookie", cookie);
                    conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    conn.addRequestProperty("User-Agent", "Mozilla");
                    conn.addRequestProperty("Referer", "google.com");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        if (asStream)
                        {
                            boolean saved = AppUtils.saveStream(conn.getInputStream(), outputPath);

                            if (saved)
                                return "OK";
                            else
                                return "NOK";
                        }
                        else
                        {
                            return AppUtils.readStreamText(conn.getInputStream());
                        }
                    }

                    // A redirect target that does not answer 200 leaves the switch, and the method
                    // returns null.
                    break;
            }
        }
        catch (final Exception ex)
        {
            ErrorLogger.logError(" with url >" + url + "<");
        }
        finally
        {
            closeConnection(conn);
        }

        return null;
    }

	// getClient
	// -----------------------------------------------------------------------------------------
	public static OkHttpClient getClient()
    {
		// Lazy creation happens on first use. Later calls return the same instance.
		if (client == null)
			client = new OkHttpClient.Builder().build();

		return client;
	}

	// closeConnection
	// -----------------------------------------------------------------------------------------
	private static void closeConnection(final HttpURLConnection conn)
	{
		try
		{
			// getInputStream can throw for error responses. That exception is swallowed so that
			// disconnect still runs in the finally block.
			if (conn != null)
				IOUtils.closeQuietly(conn.getInputStream());
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

    // readBody
    // -----------------------------------------------------------------------------------------
    public static String readBody(final Response response)
    {
        // Declared outside the try so that the finally block can close the body on every path.
        ResponseBody responseBody = null;

        try
        {
            if (response == null)
                return null;

            // Unsuccessful, null or bodyless responses and any read error all return null, so
            // callers only need a single null check.
            if (!response.isSuccessful())
                return null;

            responseBody = response.body();

            if (responseBody == null)
                return null;

            return responseBody.string();
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            IOUtils.closeQuietly(responseBody);
        }
    }
}
