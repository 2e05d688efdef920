package com.misatix.android.billionairapp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;

/**
 * Talks to the SugarSync REST API. Every request sends the access token as a full authorization
 * URL in the Authorization header. The status of the last request is kept in mStatusCode.
 */
public class FileTransfer
{	
	private String mAccessToken = "";
	private String mRefreshToken = "";
	private int mSelectedProfile = -1;
	/**
	 * Counts token refreshes across calls. At 10 or more no refresh is tried, and the failure is
	 * shown instead. This also bounds the retry recursion in Sugarsync_GetFolderID.
	 */
	private int mRefreshAuthCounter = 0;
	
	private boolean mFiletransferDownloadIsRunning = false;

	private int mStatusCode = 0;
	private String mUserID = "";

	public static HttpsURLConnection mHttpsConnection;
	
	
	// Look up the ID of the folder with the displayName inside the web archive;
	// the cloud folder is created there if it is missing.
	// if folder is not found, FolderID.length() == 0 is returned
	private String Sugarsync_GetFolderID(String displayName)
	{
		String FolderID = "";
		String ArchiveFolderID = "";
		String Prolocation = "";
		try
		{
			// The user ID is needed to build the user URL. Without a stored one, a single refresh
			// is tried to obtain it.
			if(mUserID.length() == 0)
			{
				mUserID = FileTransferActivity.getSharedPreferencesString("userID"+mSelectedProfile);
				if(mUserID.length() == 0)
				{
		        	if(mRefreshAuthCounter >= 10)
		        	{
				        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
	            	}	        							
					else
					{
						mRefreshAuthCounter++;
						auth.mSelectedProfile = mSelectedProfile;
						auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
						UpdateAuthData();
						mUserID = FileTransferActivity.getSharedPreferencesString("userID"+mSelectedProfile);
				        if(mUserID.length() == 0)
				        {
					        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
					        return "";
						}
					}
				}
			}
			
			URL url = new URL("https://api.sugarsync.com/user/" + mUserID);
			mHttpsConnection = (HttpsURLConnection) url.openConnection();
			mHttpsConnection.setAllowUserInteraction(false);
			mHttpsConnection.setInstanceFollowRedirects(true);
			mHttpsConnection.setUseCaches(false);
			mHttpsConnection.setRequestMethod("GET");
			mHttpsConnection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/"+mAccessToken);
			mHttpsConnection.connect();

			BufferedReader br;
			mStatusCode = mHttpsConnection.getResponseCode();
			// Error bodies come from getErrorStream(). getInputStream() throws for 4xx and 5xx
			// statuses, so the body text used below would be lost.
			if(mStatusCode >= 400)
			{
				br = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
			}
			else
			{
				br = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
			}
			String text;
			StringBuilder sb = new StringBuilder();
			while((text = br.readLine()) != null)
			{
				 sb.append(text);
			}
			br.close();
			if((mStatusCode == 200)&&(sb.length() > 0)&&(ProgressActivity.mProgressCanceled == false))
			{
				text = sb.toString();
				// Keeps only the part after "/folder/" in the webArchive reference, so
				// ArchiveFolderID is the bare ID that goes into the folder URLs below.
				int startPos = text.indexOf("<webArchive>");
				if(startPos != -1)
				{
					startPos = startPos + "<webArchive>".length();
					text = text.substring(startPos);
					int endPos = text.indexOf("</webArchive>");
					if(endPos != -1)
					{
						text = text.substring(0, endPos);
						startPos = text.indexOf("/folder/");
						if(startPos != -1)
						{
							startPos = startPos + "/folder/".length();
							text = text.substring(startPos);
						}
					}
				}
				ArchiveFolderID = text;
			}
			else
			{
				if((mStatusCode == 401)&&(ProgressActivity.mProgressCanceled == false))
				{
					text = sb.toString();
					// Only these two 401 texts trigger a refresh. Any other 401 falls to the
					// generic error toast.
					if((text.contains("Auth token expired"))||(text.contains("invalid token")))
					{
			        	if(mRefreshAuthCounter >= 10)
			        	{
			        		ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
			            }	        							
			            else
			            {
			            	mRefreshAuthCounter++;
							auth.mSelectedProfile = mSelectedProfile;
							auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
							UpdateAuthData();
			                if(ProgressActivity.mProgressCanceled == false)
			                {
				                if(mAccessToken.isEmpty() == false)
				                {
				        			// after successfull refresh start from the beginning, check if the folder still exists
				        			return Sugarsync_GetFolderID(displayName);
				                }
			        		}
			            }
					}
				}
				else
				{
					if(ProgressActivity.mProgressCanceled == false)
					{
			    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
					}							
				}
				// Cleared so the folder listing and folder creation below are skipped.
				ArchiveFolderID = "";
			}

			if((ArchiveFolderID.length() > 0)&&(ProgressActivity.mProgressCanceled == false))
			{
				// "type=folder" limits the listing to subfolders, so a file with the same display
				// name cannot match.
				url = new URL("https://api.sugarsync.com/folder/" + ArchiveFolderID + "/contents?type=folder");
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/"+mAccessToken);
				connection.connect();

				mStatusCode = connection.getResponseCode();
				if(mStatusCode >= 400)
				{
					br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				}
				else
				{
					br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				}
				sb = new StringBuilder();
				while((text = br.readLine()) != null)
				{
					sb.append(text);
				}
				br.close();
				if((mStatusCode == 200)&&(sb.length() > 0)&&(ProgressActivity.mProgressCanceled == false))
				{
					text = sb.toString();
					String temp = "<displayName>" + displayName + "</displayName>";
					int startPos = text.indexOf(temp);
					if(startPos != -1)
					{
						int pos = startPos + temp.length();
						temp = text.substring(pos);
						startPos = temp.indexOf("<ref>");
						// The <ref> must follow </displayName> directly (index 0). Otherwise the
						// next <ref> in the text could belong to another entry.
						if(startPos == 0)
						{
							pos = pos + startPos + "<ref>".length();
							text = text.substring(pos);
							pos = text.indexOf("</ref>");
							if(pos != -1)
							{
								text = text.substring(0, pos);
								startPos = text.indexOf("/folder/");
								if(startPos != -1)
								{
									text = text.substring(startPos + "/folder/".length());
									FolderID = text;
								}
							}
						}
					}
				}
				else
				{
					if(ProgressActivity.mProgressCanceled == false)
					{
			    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
					}							
				}
			}
			else
			{
				if(ProgressActivity.mProgressCanceled == false)
				{
		    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
				}							
			}
				
			// Creation only happens when the lookup found nothing and the name asked for is the
			// cloud folder. The new folder goes inside the web archive folder.
			if((FolderID.length() == 0)&&(displayName.equals(getCloudFolderName()))&&(ProgressActivity.mProgressCanceled == false))
			{
				// create folder
				String message = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
								 "<folder>" +
								 "<displayName>"+ getCloudFolderName() + "</displayName>" +
								 "</folder>";
				// wrap() makes a buffer whose capacity is exactly the UTF-8 byte count, so writing
				// capacity() bytes sends the whole body.
				ByteBuffer bb = ByteBuffer.wrap(message.getBytes("UTF-8"));

				url = new URL("https://api.sugarsync.com/folder/"+ArchiveFolderID);
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				connection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/"+mAccessToken);
				connection.connect();
				new DataOutputStream(connection.getOutputStream()).write(bb.array(), 0, bb.capacity());

				// The new folder's ID is read from the Location header, as in ".../folder/<id>",
				// not from the body.
				Prolocation = connection.getHeaderField("Location");
				mStatusCode = connection.getResponseCode();
				if(mStatusCode >= 400)
				{
					br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				}
				else
				{
					br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				}
				sb = new StringBuilder();
				while((text = br.readLine()) != null)
				{
					 sb.append(text);
				}
				br.close();
				// Both 200 and 201 count as created.
				if(((mStatusCode == 200)||(mStatusCode == 201))&&(ProgressActivity.mProgressCanceled == false))
				{
					int startPos = Prolocation.indexOf("/folder/");
					if(startPos != -1)
					{
						startPos = startPos + "/folder/".length();
						FolderID = Prolocation.substring(startPos);
					}
				}
				else
				{
					if((mStatusCode == 401)&&(ProgressActivity.mProgressCanceled == false))
					{
						text = sb.toString();
						if((text.contains("Auth token expired"))||(text.contains("invalid token")))
						{
				        	if(mRefreshAuthCounter >= 10)
				        	{
				        		ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
				            }	        							
				            else
				            {
				            	mRefreshAuthCounter++;
								auth.mSelectedProfile = mSelectedProfile;
								auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
								UpdateAuthData();
				                if(ProgressActivity.mProgressCanceled == false)
				                {
					                if(mAccessToken.isEmpty() == false)
					                {
					        			// after successfull refresh start from the beginning, check if the folder still exists
							    		return Sugarsync_GetFolderID(displayName);
					                }
				        		}
				            }
						}
					}
					else
					{
						if(ProgressActivity.mProgressCanceled == false)
						{
				    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
						}							
					}
				}			
			}
		}
		catch(IOException e)
		{
			// The built text is not stored or logged; only the toast below reaches the user.
			new StringBuilder().append("Sugarsync_GetFolderID: ").append(e);
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}

		return FolderID;
	}


	/**
	 * Looks up asFileName in the cached main folder listing and returns the file ID after
	 * "/file/". Returns "" when the name is not there, and then sets mStatusCode to 404.
	 */
	private String Sugarsync_GetFileID(String asFileName)
	{
		boolean usedCachedContent;
    	if(App.FtGlobals.mSugarsync_MainfolderContent.length() == 0)
    	{
    		// no cached listing of the main folder yet, fetch it
    		App.FtGlobals.mSugarsync_MainfolderContent = Sugarsync_GetMainfolderContent();
    		usedCachedContent = false;
    	}
    	else
    	{
    		usedCachedContent = true;
    	}
		String fileRef = "";
		if(App.FtGlobals.mSugarsync_MainfolderContent.length() > 0)
		{
			String temp = App.FtGlobals.mSugarsync_MainfolderContent;
	        int startPos = 0;
			int endPos = 0;
			String tagPattern = "<displayName>"+ asFileName +"</displayName>";
			startPos = temp.indexOf(tagPattern);
			if(startPos != -1)
			{
				temp = temp.substring(startPos + tagPattern.length());
				startPos = temp.indexOf("<ref>");
				// As in the folder lookup, the <ref> must come directly after the matching
				// displayName.
				if(startPos == 0)
				{
					temp = temp.substring(startPos + "<ref>".length());
					endPos = temp.indexOf("</ref>");
					if(endPos != -1)
			        {
						temp = temp.substring(0, endPos);
						startPos = temp.indexOf("/file/");
						if(startPos != -1)
						{
							fileRef = temp.substring(startPos + "/file/".length());
						}
					}
				}
			}
		        
	    	// A miss on cached or outdated content forces one fresh fetch. The next call fetches a
	    	// new listing, and then usedCachedContent and the outdated flag are both false, so
	    	// there is at most one retry.
	    	if((fileRef.length() == 0)&&((App.FtGlobals.mSugarsync_MainfolderContentIsOutdated == true)||(usedCachedContent == true)))
	    	{
	    		// the cached listing may be outdated:
	    		// update the listing of the main folder and check again for asFileName
	    		App.FtGlobals.mSugarsync_MainfolderContent = "";
	    		// Reset before the retry so a file that is really missing does not cause endless
	    		// refetching.
	    		App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = false;
	    		return Sugarsync_GetFileID(asFileName);
	    	}

		    if(fileRef.length() == 0) mStatusCode = 404;
			return fileRef;
		}

		// Reached when even a fresh fetch gave an empty listing.
		return "";
	}

	
}
