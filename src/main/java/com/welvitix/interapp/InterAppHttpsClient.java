package com.welvitix.interapp;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InterAppHttpsClient 
{

	/**
	 * Every POST made through this client goes to the login URL of the given environment.
	 */
	public String processPostRequest(String jsonData, ENVIRONMENT env) 
	{
		return sendLoginRequest(jsonData, env);
	}

	/**
	 * Posts the login payload to the environment's login URL. Returns the response body,
	 * "ERROR:/" followed by the error body on a non-2xx status, or null on an I/O failure.
	 */
	private String sendLoginRequest(String jsonData, ENVIRONMENT environment) 
	{
		URL				loginURL	= null;
		HttpURLConnection	conn	= null;
		
		// Need to convert the loginString to the raw byte data which will actually be transmitted over the network.
		byte []					loginBytes = jsonData.getBytes();
		
		// Assume our return value
		String returnValue = null;
		
		/**************************************************
		 * Actually process the login request.
		 **************************************************/
		try
		{ 
			loginURL	= new URL(InterAppConstants.getDefaultLoginUrl(environment.getEnvironmentCode()));
			conn 	= (HttpURLConnection)loginURL.openConnection(); 

			// Send the POST request with the login payload.
			conn.setDoOutput(true);
			// The fixed length is the byte count, not the string length. getBytes uses the
			// platform default charset (UTF-8 on Android), so a multibyte character makes the two
			// differ.
			conn.setFixedLengthStreamingMode(loginBytes.length);

			//send the POST out
			BufferedOutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
			outputStream.write(loginBytes);
			outputStream.flush();
			outputStream.close();

			// Blocks until the server answers. The request body must be fully written and closed
			// before this call.
			int responseCode = conn.getResponseCode();

			/*
			 * We may wish to one day factor in the complete HTTP status code list here to give more robust error info back to user.
			 */
			if (responseCode / 100 == 2)
			{
				// Any 2xx status counts as success, e.g. 201 / 100 == 2.
				InputStream in = conn.getInputStream();
				returnValue = readStream(in);
			}
			else
			{
				InputStream err = conn.getErrorStream();
				String msg = (err != null) ? readStream(err) : "";
				// Callers detect failure by searching for "ERROR:/" with contains, so this prefix
				// must stay as it is.
				returnValue = "ERROR:/" + msg;
			}

		}
		catch(IOException ex)
		{
			// I/O failures are only logged, and the caller receives null.
			Log.d("InterAppHttpsClient", "IOException occurred during login attempt. " + ex.getMessage());
		}
		finally
		{
			// Release the connection.
			if (conn != null)
				conn.disconnect();
		}

		//Tell the caller.
		return returnValue;
	}

	/************************************************************
     * Extract the value from an incoming stream and return it as string to caller
      *************************************************************/
	private String readStream(InputStream in) throws IOException {
		
		// Reads 1 KB chunks until end of stream, then closes the input stream. toString decodes
		// with the default charset.
		byte data[] = new byte[1024];
		int count;
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		
		while ((count = in.read(data)) != -1) 
			os.write(data, 0, count);
		
		in.close();
		
		String stringData = os.toString();
		os.close();
		
		return stringData;
	}	
}
