/*
 * Keeps a size-bounded disk cache of byte blobs under a "Cache" folder, indexed in memory by
 * relative path with a last-use time and a byte size per entry. put only queues a task, and a
 * background thread writes queued tasks in arrival order under the same lock that guards the
 * index; putOld writes at once on the caller's thread. After each write, eraseOldest deletes least
 * recently used entries until the indexed total fits the limit. Reads refresh an entry's time, and
 * load rebuilds the index from disk at construction.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewerCache implements Runnable
{
	private static String TAG = "Lepton";
	private String CACHE_DIR_NAME="Cache";
	private String CACHE_DIR;
	/**
	 * Keyed by path relative to CACHE_DIR with "/" separators, holding the last write or read time
	 * in milliseconds; entries here and in cacheContentsSize are added and removed together.
	 */
	private Hashtable <String,Long> cacheContentsTimeStamps = new Hashtable<String,Long>(100);
	private Hashtable <String,Integer> cacheContentsSize = new Hashtable<String,Integer>(100);
	/**
	 * Limit in bytes, compared with the sum of indexed sizes.
	 */
	private int  maxSize;
	/**
	 * Filled by put and drained by the worker thread in run.
	 */
	private Vector<PutTask> putQueue = new Vector<PutTask>(32);
	
	class PutTask
	{
		String filename;
		byte[] data;
		public PutTask(String filename, byte[] data)
		{
			super();
			this.filename=filename;
			this.data=data;
		}
		public void put()
		{
			//create parent folders
			int pos=filename.lastIndexOf("/");
			// Creates missing subfolders of a nested path such as "a/b/c.bin" so the file can be
			// opened.
			if(pos!=-1)
			{
				String path=CACHE_DIR+"/"+filename.substring(0,pos);
				File dir=new File(path);
				if(!dir.exists())
					dir.mkdirs();
			}	
			
			long tm=Lepton.getTimeMicros();
			File file = new File(CACHE_DIR, filename);
			try
			{
	            FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			}
			catch(IOException e)
			{
				System.err.println(e);
				// A file not fully written is not kept or indexed.
				file.delete();
				return;
			}
			
			// Indexed only after a full write, so a failed write leaves no entry.
			cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
			cacheContentsSize.put(filename, new Integer(data.length));

			Log.d(TAG,"ViewerCache: put "+filename+" of size "+data.length+" time to store = "+(Lepton.getTimeMicros()-tm)+" mcs");
			
			// Runs after indexing so the new entry counts towards the total; being newest, it is
			// evicted last.
			eraseOldest();
		}
	}
	
	public ViewerCache(int maxSizeMB)
	{
		// 10 gives 10 * 1024 * 1024 = 10485760 bytes.
		maxSize=maxSizeMB*1024*1024;
		
		CACHE_DIR=ContentManagerQS.BASE_DIR+File.separator+CACHE_DIR_NAME;
		
		File cacheDir=new File(CACHE_DIR);
		// mkdir creates only the last folder level, so BASE_DIR is expected to exist already.
		if(!cacheDir.exists())
			cacheDir.mkdir();
		// The index is built before the worker starts, so queued writes are measured against files
		// already on disk.
		load();	
		new Thread(this).start();
	}
	/**
	 * Returns at once; a get right after may still return null until the worker has written the
	 * file.
	 */
	public synchronized void put(String filename, byte[] data)
	{
		Log.d(TAG,"ViewerCache: initiate put "+filename+" "+data.length+" bytes");
		putQueue.add(new PutTask(filename,data));
		notify();
	}
	public synchronized void waitForTask()
	{
		// Loops rather than testing once, so a wake-up with an empty queue waits again.
		while(putQueue.isEmpty())
		{
			try
			{
				Log.d(TAG,"putQueue waiting");
				wait();
			}
			catch(Exception ex){}
		}
	}

	/**
	 * Same steps as PutTask.put, done synchronously under the cache's lock.
	 */
	public synchronized void putOld(String filename, byte[] data)
	{
		//create parent folders
		int pos=filename.lastIndexOf("/");
		if(pos!=-1)
		{
			String path=CACHE_DIR+"/"+filename.substring(0,pos);
			File dir=new File(path);
			if(!dir.exists())
				dir.mkdirs();
		}
		
		long tm=Lepton.getTimeMicros();
		File file = new File(CACHE_DIR, filename);
		try
		{
            FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		}
		catch(IOException e)
		{
			System.err.println(e);
			// A file not fully written is not kept or indexed.
			file.delete();
			return;
		}
		
		cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
		cacheContentsSize.put(filename, new Integer(data.length));

		Log.d(TAG,"ViewerCache: put "+filename+" of size "+data.length+" time to store = "+(Lepton.getTimeMicros()-tm)+" mcs");
		
		eraseOldest();
	}
	@Override
	public void run(){
		while(true)
		{
			waitForTask();
			// Tasks are taken in arrival order. They are stored under the cache's lock, as get
			// and clear change the index too.
			PutTask task=putQueue.firstElement();
			putQueue.remove(task);
			synchronized(this)
			{
				task.put();
			}
		}
	}
	/**
	 * Drops BASE_URL, the one character after it and any "#" fragment; e.g. BASE_URL +
	 * "/img/a.png#top" gives "img/a.png". URLs no longer than BASE_URL give null.
	 */
	public synchronized byte[] getURL(String url)
	{
		int pos=ContentManagerQS.BASE_URL.length();
		if(pos<url.length())
		{
			String filename=url.substring(pos+1);
			pos=filename.indexOf("#");
			if(pos!=-1)
				filename=filename.substring(0,pos);
			return get(filename,false);
		}
		else
			return null;
	}
	
	public synchronized byte[] get(String filename)
	{
		return get(filename, false);
	}

	/**
	 * Only indexed paths are read, into one array sized from the file's length. With bErase the
	 * entry leaves disk and index; otherwise its time is set to now so eviction keeps it longer. A
	 * read error returns null.
	 */
	public synchronized byte[] get(String filename, boolean bErase)
	{
		Long timeStamp = cacheContentsTimeStamps.get(filename);
		if(timeStamp!=null)
		{
			try
			{
				File file = new File(CACHE_DIR, filename);
				final FileInputStream fis = new FileInputStream(file);
				final DataInputStream dis = new DataInputStream(fis);
				int length = (int)file.length();
				byte[] ret = new byte[length];
				dis.readFully(ret);
				dis.close();
				if(bErase)
				{
					file.delete();
					cacheContentsTimeStamps.remove(filename);
					cacheContentsSize.remove(filename);
				}
				else
					cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
				Log.d(TAG,"ViewerCache: get "+filename+" of size "+length);
				return ret;
			}
			catch(IOException e)
			{
				System.err.println(e);
			}
		}
		return null;
	}
	/**
	 * Refreshes the entry's time like get but returns an open stream the caller must close.
	 */
	public synchronized FileInputStream getFileInputStream(String filename)
	{
		Long timeStamp = cacheContentsTimeStamps.get(filename);
		if(timeStamp!=null)
		{
			try
			{
				File file = new File(CACHE_DIR, filename);
				cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
				Log.d(TAG,"ViewerCache: getFileInputStream "+filename+" FOUND");
				return new FileInputStream(file);
			}
			catch(IOException e)
			{
				return null;
			}
		}
		else
		{
			Log.d(TAG,"ViewerCache: getFileInputStream "+filename+" NOT FOUND");
			return null;
		}
	}
	/**
	 * Each pass sums all indexed sizes and deletes the entry with the smallest time while the sum
	 * exceeds maxSize. With a 10 MB limit and entries of 4, 4 and 3 MB, the 11 MB total removes
	 * the oldest, leaving 7 MB, and the loop stops.
	 */
	private void eraseOldest()
	{
		int erased=0;
		String minFilename="";
		for(;;)
		{
			int currentSize=0;
			int minSize=0;
			long minTimeStamp=Long.MAX_VALUE;
			Long l;
			Integer i;
			int size;
			Enumeration en = this.cacheContentsTimeStamps.keys();
			while(en.hasMoreElements())
			{
				String filename = (String)en.nextElement();
				l = this.cacheContentsTimeStamps.get(filename);
				i = this.cacheContentsSize.get(filename);

				size=i.intValue();
				currentSize+=size;
				if(l<minTimeStamp)
				{
					minTimeStamp=l;
					minFilename=filename;
					minSize=size;
				}
			}
			if(currentSize>maxSize)
			{
				File file = new File(CACHE_DIR, minFilename);
				file.delete();

				currentSize-=minSize;
				Long removed=this.cacheContentsTimeStamps.remove(minFilename);
				this.cacheContentsSize.remove(minFilename);
				if(removed!=null)
					erased++;
			}
			if(currentSize<=maxSize)
			{
				if(erased>0)
					Log.d(TAG,"ViewerCache: "+erased+" outdated entries erased currentSize="+currentSize/1024/1024+" MB");
				break;
			}
		}
	}
	public synchronized void load()
	{
		Log.d(TAG,"********************* LOAD CACHE ******************");
		load(new File(CACHE_DIR),"");
		Log.d(TAG,"********************* END OF LOAD CACHE ******************");
	}
	/**
	 * Builds "/"-joined keys depth-first; modification times stand in for last use, so files
	 * untouched longest go first.
	 */
	private void load(File fd,String folder)
	{
		File[] files=fd.listFiles();
		for(int i=0;i<files.length;i++)
		{
			File file=files[i];
			if(file.isDirectory()) 
			{
				String subfolder;
				if(folder.equals(""))
					subfolder=file.getName();
				else
					subfolder=folder+"/"+file.getName();
				
				load(file,subfolder);
			}
			else
			{
				String filename;
				if(folder.equals(""))
					filename=file.getName();
				else
					filename=folder+"/"+file.getName();
				Log.d(TAG,filename+" "+file.length()+" bytes");
				this.cacheContentsTimeStamps.put(filename, file.lastModified());
				this.cacheContentsSize.put(filename, (int)file.length());
			}
		}
	}
	/**
	 * Deletes everything under CACHE_DIR but keeps the folder itself, then empties the index.
	 */
	public synchronized void clear()
	{
		Log.d(TAG,"********************* CLEAR CACHE ******************");
		clear(new File(CACHE_DIR),"");
		Log.d(TAG,"********************* END OF CLEAR CACHE ******************");
		this.cacheContentsTimeStamps.clear();
		this.cacheContentsSize.clear();
	}
	private void clear(File fd,String folder)
	{
		File[] files=fd.listFiles();
		for(int i=0;i<files.length;i++)
		{
			File file=files[i];
			if(file.isDirectory()) 
			{
				String subfolder;
				if(folder.equals(""))
					subfolder=file.getName();
				else
					subfolder=folder+"/"+file.getName();
				
				clear(file,subfolder);
				// Deleted after its contents, since File.delete does not remove a non-empty
				// folder.
				file.delete();
			}
			else
			{
				String filename=folder+File.separator+file.getName();
				Log.d(TAG,"Delete "+filename);
				file.delete();
			}
		}
	}
}
