/*
 * Turns the raw result of a post into a response code, a message and a stripped result body, all
 * during construction, because the constructor reads and closes the stream. parseResponse branches
 * on the incoming code. 408 and 999 get fixed messages. A 200 body wrapped in an hfp_response
 * element has its status and message pulled out. A 200 body without that wrapper is saved to disk
 * when the HttpPostObj asked for a file. Other codes take their message from an error element. The
 * file writers either copy bytes unchanged or decode AMR frames into raw samples.
 */
package com.bellevio.http;

import android.content.Context;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;
import com.bellevio.model.AudioFile;
import com.bellevio.model.HfpVersion;
import com.bellevio.utils.ByteSwapper;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpResponseObj
{
	@SuppressWarnings("unused")
	private String targetApi;
	private InputStream is = null;
	private Context context= null;
	private int responseCode;
	private String responseStatusMessage;
	private String hfpResponse;
	private HttpPostObj httpPostObj;
	private String downloadedFileName;
	private HfpVersion hfpResponseVersion;
	private String hfpResponseTag;
	/**
	 * Matches the opening hfp_response tag with any attributes; quoted attribute values may
	 * contain '>' without ending the match, so <hfp_response v="1>2"> is taken whole.
	 */
	final String HFP_START_TAG_PATTERN = "<hfp_response(\"[^\"]*\"|'[^']*'|[^'\">])*>";
	private Pattern startPattern;
	
	
	public HttpResponseObj(Context mContext, HttpPostObj mHttpPostObj, int mResponseCode, InputStream mIs)
	{
		context = mContext;
		httpPostObj = mHttpPostObj;
		startPattern = Pattern.compile(HFP_START_TAG_PATTERN);
		setHfpResponseTag(null);
		setTargetApi(mHttpPostObj.getApi());
		setResponseCode(mResponseCode);
		is = mIs;
		// Runs last so that the code and HttpPostObj it reads are already set; the getters
		// afterwards only return what this pass stored.
		parseResponse();
	}
	
	
	
	
	
	public void toLog()
	{
		String strTargetApi = "response from :: " + getTargetApi() + "\n";
		String strResponseCode = "response code :: " + getResponseCode()+"\n";
		String strHfpResponse = "hfp response :: " + getHfpResponse() + "\n";
		String strResponseMessage = "response message:: " + getResponseMessage() + "\n";
		Logger.w("response from " + getTargetApi() + " :: " + getResponseCode());
		Logger.http("-- response -------------------------------------------------------------\n\n" 
				+ strTargetApi 
				+ strResponseCode 
				+ strHfpResponse
				+ strResponseMessage
				+ "-------------------------------------------------------------------------\n\n");
	}
	
	
	private void parseResponse()
	{
		String tagEnd = "</hfp_response>";
		// For 408 and 999 the stream is never read and the code is kept as passed in; only a fixed
		// message is set.
		if(responseCode == 408)
		{
			setResponseMessage("Timeout expired connecting to server");
		}
		else if(responseCode == 999)
		{
			setResponseMessage("No Network Connection");
		}
		else if(is != null)
		{
			try
			{
				// The whole body is buffered in memory in 1 KB reads until read returns -1.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int bytesRead = 0;
				byte[] tmpBuf = new byte[1024];
				do
				{
					bytesRead = is.read(tmpBuf);
					if(bytesRead != -1)
					{
						baos.write(tmpBuf, 0, bytesRead);
					}
				}while(bytesRead != -1);
				
				byte[] bytesReceived = baos.toByteArray();
				baos.close();
				is.close();
				// Decoded with the platform default charset.
				String response = new String(bytesReceived);
				
				// An empty body leaves the code as received and the message null.
				if(response.length() > 0)
				{
					if(getResponseCode() == 200)
					{
						String tagStart = null;
						Matcher matcher = startPattern.matcher(response);
						if(matcher.find())
						{
							tagStart = matcher.group();
						}
						if(tagStart != null)
						{
							// Removes every occurrence of the start tag text and of the closing
							// tag, leaving only the inner elements.
							String strippedResponse = response.replace(tagStart, "").replace(tagEnd, "");
							setHfpResponseTag(tagStart);
							// The status must be stored before setHfpResponse, which uses the
							// current code to pick the message or error element and to remove the
							// matching status element.
							setResponseCode(getStatusFromResponse(strippedResponse));
							setHfpResponse(strippedResponse);
						}
						else 
						{
							if(httpPostObj.isFileDownload())
							{
								ByteArrayInputStream bIs = new ByteArrayInputStream(bytesReceived);
								String mFileName = httpPostObj.getDownloadFileName();
								boolean fileOk = writeStreamToFile(bIs, mFileName);
								if(fileOk)
								{
									// Setting 200 first makes setHfpResponse look for a message
									// element; this plain text has none, so the response message
									// ends up empty.
									setResponseCode(200);
									setHfpResponse("File " + mFileName + " downloaded ok");
									
									// Only audio file names get a stored AudioFile record; other
									// downloads are just written to disk.
									if(mFileName.endsWith(".amr") || mFileName.endsWith(".wav") )
									{
										AudioFile mAudioFile = AudioFile.findOrCreateByFilePath(context, mFileName);
										Logger.d("about to create audio file record ::" +mAudioFile.getPath());
										mAudioFile.save();
										
									}
								}
								else
								{
									setResponseCode(500);
									setResponseMessage("Error saving audio file to disk from http");
								}
							}
							else
							{
								setResponseCode(500);
								setResponseMessage("Invalid response from server");
								
							}
						}
					}
					else
					{
						// Non-200 bodies are not unwrapped: the error element text becomes the
						// message, and the code stays as received.
						String errorMessage = StringUtils.parseSimpleXMLElementFromString("error", response);
						setResponseMessage(errorMessage);
					}
				}
			}catch(Exception e)
			{
				// Any exception while reading or handling the body ends as code 500 with a generic
				// message.
				Logger.e("Exception attempting to retrieve inputstream from http post");
				setResponseCode(500);
				setResponseMessage("Error retriving response from server");
				try
				{
					is.close();
				}catch(IOException ioe)
				{
				}
			}
			
		}
		else
		{
			setResponseCode(500);
			setResponseMessage("No response received from server");
		}
	}
	
	
	/**
	 * When this goes to the three-argument writer, the root directory is null, so filename itself
	 * is the target path.
	 */
	public boolean writeStreamToFile(InputStream is, String filename)
	{
		boolean isPng = filename.contains(".png");
		String strAudioFormat = "amr";
		String strDownloadedFormat = "amr";
		if(isPng)
			return(writeStreamToFile(is, filename, null));
		else if(strDownloadedFormat.equals("wav") && strAudioFormat.equals("amr"))
			return(writeAmrStreamToRawFile(is, filename));
		else
			return(writeStreamToFile(is, filename, null));	
	}
	
	/**
	 * Copies the stream unchanged to rootDir/filename, or to filename when rootDir is null.
	 * Missing parent directories are created and an existing file is overwritten. Returns false
	 * after any exception.
	 */
	public boolean writeStreamToFile(InputStream is, String filename, File rootDir)
	{
		boolean success = false;
		FileOutputStream fos = null;
		try
		{
			String localFilePath = filename;
			if(rootDir!= null)
				localFilePath = rootDir.getPath()+"/" + filename;
			
			FileUtils.mkDirsForFilePath(localFilePath);
			
			fos = new FileOutputStream(localFilePath, false);
			OutputStream os = new BufferedOutputStream(fos);
			byte[] buffer = new byte[1024];
			int byteRead;
			while ((byteRead = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, byteRead);
				os.flush();
			}

			fos.flush();
			fos.close();
			
			Logger.d("file " + localFilePath + " written ok");
			success = true;			
		}catch(Exception e)
		{
			Logger.e("Exception writing http download stream to file",e);
			if(fos != null)
			{
				try
				{
					fos.close();
				}catch(IOException ioe)
				{
				}
			}
		}
		return(success);
	}
	
	
	public boolean writeAmrStreamToRawFile(InputStream bIS, String filename)
	{
		return(writeAmrStreamToRawFile(bIS, filename, null)); 
	}
	
	/**
	 * Decodes an AMR stream frame by frame into 160-sample blocks written to the output file.
	 * Returns true when the loop ends, including an early stop on a short read or a zero table
	 * entry; returns false only on file-open or IO errors.
	 */
	public boolean writeAmrStreamToRawFile(InputStream bIS, String filename, File rootDir)
	{
		boolean success = false;
		DataOutputStream os = null;
		
		int[] amr_next_packet_sizes = new int[]{12,13,15,17,19,20,26,31,5,6,5,5,0,0,0,0};
	    String localFilePath = filename;
	    if(rootDir!= null)
	    	localFilePath = rootDir.getPath()+"/" + filename;
		
		try
		{
			FileOutputStream fos = new FileOutputStream(localFilePath, false);
		    os = new DataOutputStream(fos);
			
		    Logger.d("in writeAmrStreamToFile ---------------------");
		    SWIGTYPE_p_void amr_decoder = amr_encoder.Decoder_Interface_init();
		    

		    
		    byte[] bTmpBuffer = new byte[1024];	
		    short[] bOutput = new short[160];
		    

		    bIS.read(bTmpBuffer, 0, 6); //Skip the AMR header
		    while(bIS.read(bTmpBuffer, 0, 1) > 0)
		    {
		    	// The table index is bits 3 to 6 of the frame's first byte: 0x3C gives (0x3C >> 3)
		    	// & 0xF = 7, and entry 7 says 31 more bytes follow.
		    	int size = (bTmpBuffer[0]) >> 3 & 0xF;

			    size = amr_next_packet_sizes[size];

			    // A zero table entry ends decoding; the loop also ends when no first byte is left
			    // to read.
			    if (size > 0)
			    {
			    	Logger.amr("size of packet is " + size);
			    	// The payload is read in after index 0, so the decoder receives the first byte
			    	// and payload together in one buffer.
			    	int i = bIS.read(bTmpBuffer, 1, size);
			        if (i != size)
			        {
			        	Logger.amr_error(" bytes read different from expected size : " +i + " : "+size);
			        	break;
			        }
			      	

			        amr_encoder.Decoder_Interface_Decode(amr_decoder, bTmpBuffer, bOutput, 0);
			        for(int idx = 0; idx < bOutput.length;idx++)
			        {
			        	// Each sample passes through ByteSwapper.swap before DataOutputStream
			        	// writes it in big-endian order.
			        	os.writeShort(ByteSwapper.swap(bOutput[idx]));
			        }
			        os.flush();
			      	
			    }
			    else
			    {
			    	Logger.amr_error("size of next amr packet is less than 0");
			    	break;
			    }

		    }
		    if(bIS.available() < 0) { }
		    Logger.i("Finished saving AMR file");
		    
		    

		    amr_encoder.Decoder_Interface_exit(amr_decoder);
		    success= true;
		}
		catch (FileNotFoundException e)
		{
		    Logger.e("Excetpion attempting to open outputfile " + localFilePath + " when saving amr file to wav",e);
		    e.printStackTrace();
		  }
		  catch (IOException e)
		  {
			  Logger.e("IO Exception when attempting to play from buffer");
			  e.printStackTrace();
		  }
		  finally
		  {
			  if(os != null)
			  {
				  try
				  {
					  os.close();
				  }catch(IOException e)
				  {
				  }
			  }
		  }
		
		return(success); 
	}
	
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	
	public int getResponseCode()
	{
		return(responseCode);
	}
	
	
	
	public void setResponseMessage(String responseStatusMessage)
	{
		this.responseStatusMessage = responseStatusMessage;
	}
	
	
	public String getResponseMessage()
	{
		return(responseStatusMessage);
	}
	
	
	
	/**
	 * Depends on the current response code. It removes the status element carrying that code, then
	 * takes the message from message when the code is 200 and from error otherwise. With code 404
	 * and body <status>404</status><error>x</error>, the stored body is <error>x</error> and the
	 * message is x.
	 */
	public void setHfpResponse(String hfpResponse)
	{
		String strHfpResponse = removeStatusFromResponse(hfpResponse, getResponseCode()+"");
		setResponseMessage(getMessageFromResponse(strHfpResponse, getResponseCode()));
		this.hfpResponse = strHfpResponse;
	}
	
	public String getHfpResponse()
	{
		// The placeholder keeps toLog from printing null.
		return((hfpResponse != null ? hfpResponse : "hfp_response was null"));
	}


	public void setTargetApi(String targetApi)
	{
		this.targetApi = targetApi;
	}


	public String getTargetApi()
	{
		return(targetApi);
	}


	public void setDownloadedFileName(String downloadedFileName)
	{
		this.downloadedFileName = downloadedFileName;
	}


	public String getDownloadedFileName()
	{
		return(downloadedFileName);
	}
	
	
	/**
	 * Reads the text between the first <status> and the first </status>, so <status>404</status>
	 * gives 404. A missing element, or text that is not an integer, falls back to 200.
	 */
	private int getStatusFromResponse(String mResponse)
	{
		String mStatus = "";
		String tagStart = "<status>";
		int iStart = mResponse.indexOf(tagStart);
		int iEnd = mResponse.indexOf("</status>");
		if(iStart > -1 && iEnd > -1)
		{
			mStatus = mResponse.substring(iStart + tagStart.length(), iEnd);
		}
		
		if(mStatus.length() > 0)
		{
			try
			{
				int iStatus = Integer.parseInt(mStatus);
				return(iStatus);
			}catch(Exception e)
			{
				Logger.e("In getStatusFromResponse : failed to parse " + mStatus + " to int ");
			}
		}
		return(200); //todo - what should default be?
	}
	
	
	/**
	 * Returns the text between the first opening and first closing tag, or an empty string if
	 * either is missing.
	 */
	private String getMessageFromResponse(String mResponse, int responseCode)
	{
		String mMessage = "";
		String tag = responseCode == 200 ? "message" : "error";
		String tagStart = "<" + tag + ">";
		int iStart = mResponse.indexOf(tagStart);
		int iEnd = mResponse.indexOf("</" + tag + ">");
		if(iStart > -1 && iEnd > -1)
		{
			mMessage = mResponse.substring(iStart + tagStart.length(), iEnd);
		}
		return(mMessage);
	}
	
	
	/**
	 * Only an exact match is removed, so with code 404 the text <status> 404</status> stays in
	 * place.
	 */
	private String removeStatusFromResponse(String mResponse, String statusCode)
	{
		String tag = "<status>" + statusCode + "</status>";
		return(mResponse.replace(tag, ""));
	}


	public HfpVersion getHfpResponseVersion()
	{
		return(hfpResponseVersion);
	}
	
	
	

	private void setHfpResponseTag(String hfpResponseTag)
	{
		this.hfpResponseTag = hfpResponseTag;
	}
	
	
	public String getHfpResponseTag()
	{
		return(hfpResponseTag);
	}
	
	
	

}
