/*
 * Mirrors local files into the Drive app-data area under a folder named by a random per-install
 * token, and downloads files from any token folder for the native side through NativeBindings.
 * Connect builds a credential, either from a saved account or after the account picker.
 * buildDriveService then fetches the appdata folder, and acquireToken finds or creates the token
 * folder whose id pushFile needs before it uploads anything. Blocking Drive calls run on a
 * three-thread pool through Execute. Results, download outcomes and most cache writes come back on
 * the main thread via addMainThreadTask. signOut replaces the pool and clears the connection
 * state.
 */
package com.fenvolia.towermadness2;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class DriveClient
{
    /**
     * Preference file holding the account name used for auto-connect and the saved token string.
     */
    final private String kPreferenceName = "TM2DriveSettings";
    final private String kAutoConnectName = "AutoConnectName";
    final private String kToken = "token";
    /**
     * token_ is the UUID used as the folder title; token_folder_ is that folder's Drive id, set by
     * acquireToken or CreateTokenFolder, and pushFile does nothing while it is null.
     */
    private String token_ = null;
    private String token_folder_ = null;
    private Drive drive_ = null;
    /**
     * Non-null only after getAppData succeeds; isSignedIn and getTokens depend on it.
     */
    private File appdata_ = null;
    private boolean kVerbose = false;
    private GoogleAccountCredential credential_ = null;
    /**
     * Maps a cloud path to its Drive file id inside the current token folder; it is replaced
     * rather than cleared whenever the folder may change, so ids from another folder are not
     * reused.
     */
    private Map <String, String> file_cache_ = new HashMap<String, String>();
    /**
     * Held for the whole search-or-create in AcquireFileForContent.
     */
    private final ReentrantLock acquire_lock_ = new ReentrantLock();
    private ExecutorService thread_pool_ = null;
    /**
     * Download id to its queued runnable, so cancelDownload can pull it off the pool queue.
     */
    private Map <Integer, Runnable> runnable_map_ = new HashMap<Integer, Runnable>();

    private FenvoliaNativeActivity activity_;
    /**
     * Request codes that HandleActivityResult uses to recognise the picker and consent results.
     */
    private static final int kRequestAccountPicker = 12001;
	private static final int kAuthorize = 12002;

    public DriveClient(FenvoliaNativeActivity activity)
    {
        NativeBindings.NativeLog("Starting Drive...");
    	this.activity_ = activity;
        thread_pool_ = Executors.newFixedThreadPool(3);
    }
	
	/**
	 * Runs on the pool; a successful fetch chains into acquireToken(false), and an auth error
	 * needing user consent starts the consent screen, whose result re-enters through
	 * HandleActivityResult.
	 */
	private void getAppData()
	{
        Execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    // appdata_ must be set before acquireToken runs, because getTokens returns
                    // null while it is null and no token folder would be found or created.
                    appdata_ = drive_.files().get("appdata").execute();
        	        acquireToken(false);
                }
                catch(UserRecoverableAuthIOException ue)
                {
                	activity_.startActivityForResult(ue.getIntent(), kAuthorize);
                }
                catch(Exception e)
                {
                    NativeBindings.NativeLog("Drive: Failed to get appdata directory");
                    e.printStackTrace();
                }
            }
        });
	}
	
	/**
	 * credential_ must already have an account selected; the service is built on the calling
	 * thread and only the appdata fetch is queued.
	 */
	private void buildDriveService()
	{
        drive_ = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential_).build();
        getAppData();
	}

    /**
     * A null account opens the picker and defers the build to HandleActivityResult; a non-null one
     * builds the service immediately.
     */
    public void Connect(String account)
    {
        List<String> drive_scopes = new LinkedList<String>();
        // Only the app-data scope is requested, so the token folders are hidden from the user's
        // normal Drive view.
        drive_scopes.add("https://www.googleapis.com/auth/drive.appdata");

        credential_ = GoogleAccountCredential.usingOAuth2(activity_, drive_scopes);

    	if(account != null)
    	{
    		NativeBindings.NativeLog("Drive: auto-connecting");
    		credential_.setSelectedAccountName(account);
    		buildDriveService();
    	}
    	else
    	{
            NativeBindings.NativeLog("Drive: connecting manually");
            activity_.startActivityForResult(credential_.newChooseAccountIntent(), kRequestAccountPicker);
    	}
    }
    
    public void onResume()
    {
        // A saved name means the user picked an account earlier; each resume then builds a fresh
        // credential and service.
        SharedPreferences settings = activity_.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        String name = settings.getString(kAutoConnectName, null);
        if(name != null) Connect(name);
    }

	public void onDestroy()
	{
    	// shutdown lets already queued uploads and downloads finish but accepts no new work.
    	thread_pool_.shutdown();
	}

    public void manualSignin()
    {
    	Connect(null);
    }

    public void onPause(){}

    /**
     * Drops the connection, the token folder lookups and the saved account; the saved token string
     * itself stays in preferences.
     */
    public void signOut()
    {
        if(credential_ != null)
        {
            // getToken blocks, so the token is fetched and invalidated off the calling thread,
            // which may be the main thread.
            final GoogleAccountCredential credential = credential_;
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        credential.getGoogleAccountManager().invalidateAuthToken(credential.getToken());
                    }
                    catch (Exception e) {}
                }
            }).start();
        }

        // shutdownNow interrupts running tasks and discards queued ones; the new pool is what
        // keeps later Execute calls from being rejected.
        thread_pool_.shutdownNow();
        thread_pool_ = Executors.newFixedThreadPool(3);

        drive_ = null;
        credential_ = null;
        appdata_ = null;
        // Cached ids belong to the old session and must not be reused after a later connect.
        file_cache_ = new HashMap<String, String>();

        SharedPreferences settings = activity_.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Without the saved name, onResume no longer auto-connects and the next sign-in needs the
        // picker.
        editor.remove(kAutoConnectName);
        editor.commit();
    }

    /**
     * Returns true when the request code belongs to this class, so the caller can route any other
     * result elsewhere.
     */
    public boolean HandleActivityResult(int request, int result, Intent data)
    {
    	switch(request)
    	{
	    	case kRequestAccountPicker:
	            if (result == Activity.RESULT_OK && data != null && data.getExtras() != null)
	            {
					String account_name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // A result marked OK but without an account name is treated the same as a
                    // cancel.
                    if(account_name == null)
                    {
                        credential_ = null;
                        NativeBindings.NativeLog("Drive: User cancelled account picking (2)");
                        return true;
                    }
                    NativeBindings.NativeLog("Drive: Selected account " + account_name);
					SharedPreferences settings = activity_.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
	                // The name is saved before the build, so the next onResume connects without
	                // the picker.
	                editor.putString(kAutoConnectName, account_name);
	                editor.commit();
					credential_.setSelectedAccountName(account_name);
					buildDriveService();
	            }
	            else
	            {	
                    credential_ = null;
                    NativeBindings.NativeLog("Drive: User cancelled account picking");
	            }
	            return true;

			case kAuthorize:
				// Consent granted retries the appdata fetch; a refusal runs signOut, which also
				// removes the saved account.
				if(result == Activity.RESULT_OK)
				{
					getAppData();
				}
				else
				{
					signOut();
				}
				return true;
    	}
    	
    	return false;
    }
    
    /**
     * While drive_ is null nothing is reported, not even the terminating null.
     */
    public void listTokens()
    {
        if(drive_ != null)
        {
            Execute(new Runnable()
            {
                public void run()
                {
                    final List<File> result = getTokens();
                    activity_.bindings().addMainThreadTask(new Runnable()
                    {
                        public void run()
                        {
                            // Null ends the list, so a caller not signed in, or whose listing
                            // failed, receives only the terminator.
                            if(result == null) NativeBindings.reportDriveToken(null);
                            else
                            {
                                for(File f : result)
                                {
                                    NativeBindings.reportDriveToken(f.getId());
                                }
                                NativeBindings.reportDriveToken(null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads the saved token, or makes and saves a new one. Then, on the pool, it looks for a token
     * folder with that title and either records its id or queues CreateTokenFolder. force_new
     * replaces the token, so later pushes go to a fresh, empty folder.
     */
    public void acquireToken(final boolean force_new)
    {
        if(drive_ != null)
        {
            SharedPreferences settings = activity_.getSharedPreferences(kPreferenceName, Context.MODE_PRIVATE);
            token_ = settings.getString(kToken, null);
            if(force_new)
            {
                NativeBindings.NativeLog("Drive: forcing new token");
                // Cached ids point into the old folder, and token_folder_ is nulled so pushFile
                // waits for the new one.
                file_cache_ = new HashMap<String, String>();
                token_ = null;
                token_folder_ = null;
            }
            if(token_ == null)
            {
                // On a first run there is no saved token, so a random UUID is stored and later
                // launches reuse the same folder.
                token_ = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(kToken, token_);
                editor.commit();
            }
            NativeBindings.NativeLog("Drive: using token " + token_);

            Execute(new Runnable()
            {
                public void run()
                {
                    final List<File> result = getTokens();
                    if(result != null)
                    {
                        for(File f : result)
                        {
                            // Folders are matched by title, but their Drive ids are what
                            // listTokens reports and what deleteToken and downloadFile take as a
                            // token.
                            if(f.getTitle().equals(token_))
                            {
                                if(kVerbose) NativeBindings.NativeLog("Drive: fileid " + f.getId() + " for token " + token_);
                                token_folder_ = f.getId();
                                // Reset here as well, because the folder id may differ from the
                                // one the cached ids came from.
                                file_cache_ = new HashMap<String, String>();
                                return;
                            }
                        }
                    }
                    else
                    {
                        // The folders are unknown, so none is made; the next connect looks again.
                        return;
                    }
                    if(kVerbose) NativeBindings.NativeLog("Drive: token folder not found, creating");
                    // Queues a separate pool task, so token_folder_ stays null until that task
                    // finishes and pushes made in between are skipped.
                    CreateTokenFolder();
                }
            });
        }
    }

    /**
     * Once the pool is shut down, a task is dropped with only a log line, and any caller waiting
     * on a report from it gets none.
     */
    protected void Execute(Runnable r)
    {
        try
        {
            thread_pool_.execute(r);
        }
        catch(RejectedExecutionException e)
        {
            NativeBindings.NativeLog("Rejected threadpool execution, probably shutting down. Ignoring. Error: " + e);
        }
    }

    /**
     * If the insert fails, token_folder_ stays null and every push is ignored until acquireToken
     * runs again.
     */
    protected void CreateTokenFolder()
    {
        Execute(new Runnable()
        {
            public void run()
            {
                File body = new File();
                body.setTitle(token_);
                body.setMimeType("application/vnd.google-apps.folder");
                body.setParents(Arrays.asList(new ParentReference().setId("appdata")));

                try
                {
                    File file = drive_.files().insert(body).execute();
                    if(kVerbose) NativeBindings.NativeLog("Drive: new fileid " + file.getId() + " for token " + token_);
                    token_folder_ = file.getId();
                }
                catch(IOException e)
                {
                    NativeBindings.NativeLog("Drive: failed to create token folder " + e);
                    e.printStackTrace();
                }
            }
        });
    }

    public void pushFile(String local_path, String cloud_path)
    {
        // The whole file is read synchronously on the calling thread before any network work is
        // queued.
        if(drive_ == null || token_folder_ == null) return;
        if(kVerbose) NativeBindings.NativeLog("Drive: pushing " + local_path + " to cloud://" + cloud_path);

        // read file data
        byte [] data = null;
        try
        {
            java.io.File file = new java.io.File(local_path);
            // The buffer is sized from the file's current length; if the file shrinks before
            // reading, readFully throws EOFException, which is caught below as an IOException.
            byte[] fileData = new byte[(int) file.length()];
            try (DataInputStream dis = new DataInputStream(new FileInputStream(file)))
            {
                dis.readFully(fileData);
            }
            data = fileData;
        }
        catch(IOException e)
        {
            NativeBindings.NativeLog("Drive: failed to read " + local_path + ": " + e);
            e.printStackTrace();
            return;
        }

        // check cache for id
        final String fileid = file_cache_.get(cloud_path);

	    // check thread pool queue status
        // if more than several tasks are already queued, just bail
	    if(ThreadPoolExecutor.class.isInstance(thread_pool_))
        {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) thread_pool_;
		    // The count covers only waiting tasks, not the three running ones. With five waiting,
		    // this push is dropped rather than deferred, so the cloud copy stays old until a later
		    // push.
		    int count = tpe.getQueue().size();
		    if(count > 4)
            {    	
		        if(kVerbose) NativeBindings.NativeLog("Drive: not pushing because queue too long: " + count); 
			    return;
		    }
	    }

        // if the id is not cached, search for the file or create it with the content
        // if it is cached, write new content to the file
        if(fileid == null)
        {
            if(kVerbose) NativeBindings.NativeLog("Drive: file not cached, acquiring");
            // The folder id is passed by value so the task can later tell whether token_folder_
            // changed while it ran.
            AcquireFileForContent(cloud_path, data, token_folder_);
        }
        else
        {
            if(kVerbose) NativeBindings.NativeLog("Drive: file cached, updating content");
            UpdateFileContent(fileid, data, cloud_path);
        }
    }
    
    /**
     * Finds a file titled cloud_path in the given folder and updates it, or creates it with the
     * data. The id is cached only if the token folder is still the same when the result reaches
     * the main thread.
     */
    public void AcquireFileForContent(final String cloud_path, final byte[] data, final String token_folder)
    {
        Execute(new Runnable()
        {
            public void run()
            {
                // One search or creation at a time, so a second push of a new path finds the file
                // the first made.
                acquire_lock_.lock();
                try
                {
                    Drive.Files.List request = drive_.files().list();
                    // All children of the folder are listed and titles are compared here; pages
                    // are followed until the next-page token is null or empty.
                    String query = "'" + token_folder + "' in parents";
                    request.setQ(query);
                    String file_id = null;
                    do
                    {
                        FileList files = request.execute();
                        for(File f : files.getItems())
                        {
                            if(f.getTitle().equals(cloud_path))
                            {
                                file_id = f.getId();
                                break;
                            }
                        }
                        request.setPageToken(files.getNextPageToken());
                    }
                    while(request.getPageToken() != null && request.getPageToken().length() > 0);

                    if(file_id != null)
                    {
                        final String fid = file_id;
                        activity_.bindings().addMainThreadTask(new Runnable()
                        {
                            public void run()
                            {
                                if(kVerbose) NativeBindings.NativeLog("Drive: reused file " + fid + " for " + cloud_path);
                                // cache the file id
                                if(token_folder_ != null && token_folder_.equals(token_folder))
                                {
                                    // don't cache on a different thread than where we read it!
                                    file_cache_.put(cloud_path, fid);
                                }
                                // This queues a second pool task; the found file is only written
                                // when that task runs.
                                UpdateFileContent(fid, data, cloud_path);
                            }
                        });
                        return;
                    }

                    File body = new File();
                    body.setTitle(cloud_path);
                    body.setMimeType("application/octet-stream");
                    body.setParents(Arrays.asList(new ParentReference().setId(token_folder)));

                    // Metadata and content go in one insert, so a new file needs no follow-up
                    // update.
                    File result = drive_.files().insert(body, new ByteArrayContent("application/octet-stream", data)).execute();
                    final String fid = result.getId();
                    if(kVerbose) NativeBindings.NativeLog("Drive: create new file " + fid + " for " + cloud_path);
                    activity_.bindings().addMainThreadTask(new Runnable()
                    {
                        public void run()
                        {
                            // cache the file id
                            if(token_folder_ != null && token_folder_.equals(token_folder))
                            {
                                // don't cache on a different thread than where we read it!
                                file_cache_.put(cloud_path, fid);
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    NativeBindings.NativeLog("Drive: Failed to update file " + cloud_path + ": " + e);
                }
                finally
                {
                    // Released in finally, so a failed request does not block every later
                    // acquisition.
                    acquire_lock_.unlock();
                }
            }
        });
    }

    /**
     * Null metadata leaves the title and parents unchanged and only replaces the content. Failures
     * are logged and not retried.
     */
    public void UpdateFileContent(final String fileid, final byte[] data, final String cloud_path)
    {
        Execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    drive_.files().update(fileid, null, new ByteArrayContent("application/octet-stream", data)).execute();
                    if(kVerbose) NativeBindings.NativeLog("Drive: updated file " + cloud_path + " at " + fileid);                            
                }
                catch(Exception e)
                {
                    NativeBindings.NativeLog("Drive: Failed to update file " + cloud_path + ": " + e);
                }
            }
        });
    }

    /**
     * token is a folder id as reported by listTokens. Each child is deleted, and then the folder
     * itself unless it is this install's current folder, which stays in place but emptied.
     */
    public void deleteToken(final String token)
    {
        Execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    Drive.Files.List request = drive_.files().list();
                    String query = "'" + token + "' in parents";
                    request.setQ(query);
                    do
                    {
                        FileList files = request.execute();
                        for(File f : files.getItems())
                        {
                            if(kVerbose) NativeBindings.NativeLog("Drive: deleting " + f.getId());
                            // drive_ is checked again for each file because signOut can clear it
                            // while this task runs.
                            if(drive_ != null) drive_.files().delete(f.getId()).execute();
                        }
                        request.setPageToken(files.getNextPageToken());
                    }
                    while(request.getPageToken() != null && request.getPageToken().length() > 0);

                    if(!token.equals(token_folder_))
                    {
                        if(kVerbose) NativeBindings.NativeLog("Drive: deleting " + token);
                        drive_.files().delete(token).execute();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds the file titled `file` in folder `token` and passes it to GetContentsForFile, which
     * reports the bytes for id. If the file is absent or the listing fails, null is reported for
     * id instead.
     */
    public void downloadFile(final String token, final String file, final int id)
    {
        if(drive_ == null) return;
    	Runnable r = new Runnable()
        {
            public void run()
            {
                try
                {
                    Drive.Files.List request = drive_.files().list();
                    String query = "'" + token + "' in parents";
                    request.setQ(query);
                    do
                    {
                        FileList files = request.execute();
                        for(File f : files.getItems())
                        {
                            if(!f.getTitle().equals(file)) continue;
                            // The return skips the null report below, because GetContentsForFile
                            // now owns reporting for this id.
                            GetContentsForFile(f, id, file);
                            return;
                        }
                        request.setPageToken(files.getNextPageToken());
                    }
                    while(request.getPageToken() != null && request.getPageToken().length() > 0);
                    if(kVerbose) NativeBindings.NativeLog("Drive: File " + file + " id " + id + " not found");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Not found or the listing failed: null is reported either way.
                activity_.bindings().addMainThreadTask(new Runnable()
                {
                    public void run()
                    {
                        NativeBindings.downloadedDriveData(id, null);
                        runnable_map_.remove(id);
                    }
                });
            }
        };
    	// Registered before Execute, so a cancel issued while the task is still queued can find
    	// it.
    	runnable_map_.put(id, r);
    	Execute(r);
    }

    /**
     * Only a task still waiting in the queue is removed. Once it has started, or handed off to
     * GetContentsForFile, the map entry is dropped but a result may still be reported.
     */
    public void cancelDownload(int id)
    {
    	Runnable r = runnable_map_.get(id);
        // thread_pool_ is set in the constructor and signOut, so an unknown id simply returns.
        if(r == null && thread_pool_ != null) return;
    	if(kVerbose) NativeBindings.NativeLog("Drive: Cancelling download " + id);

        // this can only be cast as a ThreadPoolExecutor if the pool is not configured differently
        if(ThreadPoolExecutor.class.isInstance(thread_pool_))
        {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) thread_pool_;
            tpe.remove(r);
        }
        runnable_map_.remove(id);
    }

    /**
     * Reads the whole download into memory on the pool, then reports the bytes, or null on any
     * exception, for id on the main thread.
     */
    public void GetContentsForFile(final File file, final int id, final String name)
    {
        if(drive_ == null) return;
        Execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    GenericUrl download_url = new GenericUrl(file.getDownloadUrl());
                    HttpRequest request = drive_.getRequestFactory().buildGetRequest(download_url);
                    HttpResponse response = request.execute();
                    InputStream in = response.getContent();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte [] buffer = new byte[1024];
                    int numRead;
                    try
                    {
                        // read returns -1 at end of stream, which ends the loop; each chunk is at
                        // most 1024 bytes.
                        while((numRead = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, numRead);
                        }
                    }
                    finally
                    {
                        // Runs even when reading fails, so the connection is released before the
                        // failure report.
                        response.disconnect();
                    }
                    out.flush();

                    final byte [] file_contents = out.toByteArray();

                    activity_.bindings().addMainThreadTask(new Runnable()
                    {
                        public void run()
                        {
                            if(kVerbose) NativeBindings.NativeLog("Drive: Finished downloading contents of file " + name + " id " + id);
                            NativeBindings.downloadedDriveData(id, file_contents);
                            runnable_map_.remove(id);
                        }
                    });

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    NativeBindings.NativeLog("Drive: Failed to fetch contents of file " + name + " id " + id);
                    activity_.bindings().addMainThreadTask(new Runnable()
                    {
                        public void run()
                        {
                            NativeBindings.downloadedDriveData(id, null);
                            runnable_map_.remove(id);
                        }
                    });
                }
            }
        });
    }
    
    public boolean isSignedIn()
    {
    	// True only once the appdata fetch has succeeded; picking an account alone is not enough.
    	return appdata_ != null;
    }
    
    /**
     * Returns null when not signed in or on an I/O error. Trashed folders are excluded.
     */
    protected List<File> getTokens()
    {
        List<File> result = null;
        if(appdata_ == null) return result;
        // Pages are merged into one list; if any page fails, the partial list is discarded and
        // null is returned.
        result = new ArrayList<File>();
        try
        {
            Drive.Files.List request = drive_.files().list();
            // Lists only non-trashed folders directly under appdata, which are the token folders.
            request.setQ("'appdata' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
            do
            {
                FileList files = request.execute();
                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            }
            while(request.getPageToken() != null && request.getPageToken().length() > 0);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Logs the id, title and size of each entry, and recurses into subfolders with the indent
     * grown by two spaces per level. It blocks, so it is meant to run on the pool.
     */
    protected void dumpDir(String fileid, String indent)
    {
        try
        {
            Drive.Files.List request = drive_.files().list();
            request.setQ("'" + fileid + "' in parents");
            do
            {
                FileList files = request.execute();
                for(File f : files.getItems())
                {
                    NativeBindings.NativeLog(indent + f.getId() + " " + f.getTitle() + " " + f.getFileSize());
                    if(f.getMimeType().equals("application/vnd.google-apps.folder"))
                    {
                        dumpDir(f.getId(), indent + "  ");
                    }
                }
                request.setPageToken(files.getNextPageToken());
            }
            while(request.getPageToken() != null && request.getPageToken().length() > 0);
        }
        catch(IOException e)
        {
            System.out.println("An error occurred: " + e);
        }
    }

    protected void dumpHierarchy()
    {
        // Does nothing before the appdata fetch has succeeded; otherwise it logs the whole appdata
        // tree from a pool thread.
        if(appdata_ == null) return;
        Execute(new Runnable()
        {
            public void run()
            {
                dumpDir("appdata", "  ");
            }
        });
    }
}
