/*
 * Copies files from an FTP server to local disk and expands gzip and zip archives there. All FTP
 * work goes through one shared client: connectServer must run first, a failed login or connect
 * sets the client to null, and the three download methods then return false. The recursive
 * downloads walk the remote tree depth-first and restore the shared working directory after each
 * subfolder. The local helpers delete folders, gunzip matching files in a tree (unzipFiles calls
 * unzipGZFile), or extract zip entries, keeping each entry under its target folder. main only runs
 * the gzip expansion on one archive subfolder.
 */
package com.jl.foundation.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtil {
	/**
	 * Shared by every FTP method; connectServer and closeServer may replace it with null, which
	 * the download methods test before use.
	 */
	FTPClient ftpClient = new FTPClient();
	
	public FtpUtil() {
		
	}
	
	/**
	 * Changes into "now" relative to the current remote directory, lists it, and downloads each
	 * entry whose name equals fileName into localPath. Returns true once listing and transfers
	 * finish without an IOException, even when no entry matched.
	 */
	public boolean downloadFile(String remotePath, String fileName, String localPath) {
		boolean success = false;
		
		if(ftpClient!=null){
			String tmpName = null;

			try {
				// move to the "now" folder
				ftpClient.changeWorkingDirectory("now");
		        	       
		        FTPFile[] fs = ftpClient.listFiles();
		        
		        for(FTPFile ff : fs) {         		   		  		 
		        	tmpName = ff.getName();
		        	if(tmpName.equals(fileName)) {		
		        		File localFile = new File(localPath + File.separator + ff.getName());

		        		try(OutputStream outStream = new FileOutputStream(localFile)) {
		        			// Binary mode is set before each transfer so file bytes are not
		        			// translated as ASCII text.
		        			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		        			ftpClient.retrieveFile(ff.getName(), outStream);
		        		}
		        	} 
		        }
		        success = true;		      
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}
	
	/**
	 * getReplyCode returns the reply to the last command, here the login. A code outside 2xx, for
	 * example 530, disconnects the client and leaves it null, as does any IOException.
	 */
	public void connectServer(String url, String userid, String pwd) {	
		try {
			ftpClient.connect(url);			
			ftpClient.login(userid, pwd); 
			
			int reply = ftpClient.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				ftpClient=null;
			}
		}catch(IOException e) {
			ftpClient=null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors the remote tree under homeDir into destDir, overwriting local files. Plain files are
	 * downloaded; other entries are handled as subfolders by recursion, with remote path homeDir +
	 * separator + name and local path destDir + separator + name. Returns true once this level
	 * finishes without an IOException.
	 */
	public boolean downloadFiles(String homeDir, String destDir) {
		boolean success = false;
		
		if(ftpClient!=null){
			String tmpName = null;
			String localFName = null;
			String remoteFName = null;

			try {
		        File localFile = new File(destDir);
		        // Creates the whole local path, so each recursion level makes its own folder
		        // before writing into it.
		        localFile.mkdirs();
		        // move to root
				ftpClient.changeWorkingDirectory("/");
		        // to the home directory
		        ftpClient.changeWorkingDirectory(homeDir);
		        	       
		        FTPFile[] fs = ftpClient.listFiles();
		        
		        for(FTPFile ff : fs) {         		   		  		 
		        	tmpName = ff.getName();

		        	localFName = destDir + File.separator + tmpName;
        		
		        	if(ff.isFile()) {			        		
		        		localFile = new File(localFName);

		        		try(OutputStream outStream = new FileOutputStream(localFile)) {
		        			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		        			ftpClient.retrieveFile(ff.getName(), outStream);
		        		}
		        		
		        		System.out.println("File " + localFName + " downloaded successfully!");
		        	} else {
		        		remoteFName = homeDir + File.separator + tmpName;
		        		
		        		System.out.println("Entering subfolder of " + remoteFName + " - " + localFName);
		        		downloadFiles(remoteFName, localFName);
		        		// The recursive call leaves the client inside the subfolder, so the
		        		// listing directory is restored before the next entry is fetched by its
		        		// bare name.
		        		ftpClient.changeWorkingDirectory("/");
		        		ftpClient.changeWorkingDirectory(homeDir);
		        	}
		        }
		        success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;		
	}
	
	/**
	 * Same walk as downloadFiles, but a file is fetched only when the local copy is absent or
	 * empty. An existing non-empty file is kept even if its content differs from the server's.
	 */
	public boolean downloadMissingFiles(String homeDir, String destDir) {
		boolean success = false;
		
		if(ftpClient!=null){
			String tmpName = null;
			String localFName = null;
			String remoteFName = null;

			try {
			    File localFile = null;
		        // move to root
				ftpClient.changeWorkingDirectory("/");
		        // to the home directory
		        ftpClient.changeWorkingDirectory(homeDir);
		        	       
		        FTPFile[] fs = ftpClient.listFiles();
		        
		        for(FTPFile ff : fs) {         		   		  		 
		        	tmpName = ff.getName();

		        	localFName = destDir + File.separator + tmpName;
        		
		        	if(ff.isFile()) {			        		
		        		localFile = new File(localFName);
		        		// there is no file in local folder, download it
		        		if(!localFile.exists()||localFile.length()<=0) {
		        			// The local folder is created only when something must be written, so
		        			// remote subfolders with nothing to fetch get no local folder.
		        			File dFile = new File(destDir);
		        			dFile.mkdirs();		
		        			
		        			try(OutputStream outStream = new FileOutputStream(localFile)) {
			        			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			        			ftpClient.retrieveFile(ff.getName(), outStream);
			        		}
			        		
			        		System.out.println("File " + localFName + " downloaded successfully!");
		        		}		
		        	} else {
		        		remoteFName = homeDir + File.separator + tmpName;
		        		
		        		System.out.println("Entering subfolder of remote server - " + remoteFName + " with local name - " + localFName);
		        		downloadMissingFiles(remoteFName, localFName);
		        		ftpClient.changeWorkingDirectory("/");
		        		ftpClient.changeWorkingDirectory(homeDir);
		        	}
		        }
		        success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;		
	}
	
	/**
	 * Works on local disk only. If homeDir has entries, it recurses only into its child "now",
	 * then deletes homeDir. File.delete removes only files or empty folders, so this returns true
	 * only if homeDir is empty by then. For example, X holding only an empty "now" folder: the
	 * recursion removes X/now, and then X is deleted.
	 */
	public boolean deleteFolders(String homeDir) {
		boolean success = false;		
		String localFName = null;
		
		File localFile = new File(homeDir);		
        File[] fs = localFile.listFiles();       
        
        if(fs==null||fs.length==0) {
        	// Printed before the delete is attempted, and also for a path that does not exist,
        	// since listFiles gives null there.
        	System.out.println("Removed " + homeDir);
        }else {
        	localFName = homeDir + File.separator + "now";
        	deleteFolders(localFName);
        }
        
        success = localFile.delete();
		return success;		
	}
	
	/**
	 * Deletes a single file or an empty folder and prints the boolean result. A non-empty or
	 * missing folder gives false.
	 */
	public boolean deleteFolder(String homeDir) {
		File localFile = new File(homeDir);
		boolean retVal = localFile.delete();
		System.out.println(retVal);

		return retVal;		
	}
	
	/**
	 * Walks surDir recursively. Each file whose text after the last dot equals extName is
	 * gunzipped into destDir under its name without that extension. Subfolders are recursed into
	 * with a matching destination path. Returns false only when surDir cannot be listed.
	 */
	public boolean unzipFiles(String surDir, String destDir, String extName) {
		boolean success = false;
		
		String tmpName = null;
		String destFName = null;
		String surFName = null;
		File surFile = null;	

		surFile = new File(surDir);		
 
        File[] fs = surFile.listFiles();
        if(fs==null) {
        	return success;
        }
        
        for(File ff : fs) {
        	tmpName = ff.getName();        
        	if(ff.isFile()) {    		
        		// Without a dot, lastIndexOf gives -1 and eName becomes the whole name. The next
        		// check rejects that case, so a file named exactly "gz" is skipped.
        		String eName = tmpName.substring(tmpName.lastIndexOf(".")+1);
        		
        		if(tmpName.lastIndexOf(".")>=0&&extName.equals(eName)) {
            		surFName = surDir + File.separator + tmpName;
            		
            		eName = tmpName.substring(0,tmpName.lastIndexOf("."));
            		// For example, r.gz with extName "gz" maps to output destDir/r. It is skipped
            		// if that output already exists with non-zero length, so reruns only expand
            		// new or previously empty results.
            		surFile = new File(destDir+File.separator+eName);
            		if(!surFile.exists()||surFile.length()<=0) {
            			unzipGZFile(surFName, destDir, eName);
            		}
            	}
        	} else {
        		surFName = surDir + File.separator + tmpName;  
        		destFName = destDir + File.separator + tmpName;  		
        		System.out.println("Entering subfolder of remote server - " + surFName + " with local name - " + destFName);
        		unzipFiles(surFName, destFName, extName);
        	}
        }
		
		success = true;
		return success;		
	}
	
	/**
	 * Extracts each entry of the zip file surFName into destFName/entryName, creating destFName if
	 * needed. Returns true only if every entry is processed without an IOException.
	 */
	public boolean unzipFile(String surFName, String destFName) {
		boolean retVal = false;
		
		File outFile = new File(surFName);
		InputStream inputStream = null;
	    OutputStream outStream = null;
	    
	    ZipFile zipFile = null;
	    String zipEntryName = null;

	    try {
	    		zipFile = new ZipFile(outFile);
	    		Enumeration<? extends ZipEntry> entries = zipFile.entries();
	            
	    		while(entries.hasMoreElements()) {
	    			ZipEntry entry = entries.nextElement();
	    			zipEntryName = entry.getName();
	            
	    			inputStream = zipFile.getInputStream(entry);
  
	    			String outPath = destFName+File.separator+zipEntryName; 
	    			// Canonical paths resolve "..", so an entry named "../x" lands outside
	    			// destFName and is skipped.
	    			if(!isWithinFolder(destFName, outPath)) {
	    				continue;
	    			}
             
	    			outFile = new File(destFName);
	    			if(!outFile.exists()) {
	    				outFile.mkdirs();
	            		}
	            
	    			// An entry whose path already exists as a local folder is skipped, since a
	    			// folder cannot be opened as an output stream.
	    			if(new File(outPath).isDirectory()) {
	    				continue;
	    			}

	            
	    			outStream = new FileOutputStream(outPath);
	            
	    			byte[] buf1 = new byte[1024]; 
	    			int len; 
	    			// Copies in 1024-byte chunks until read reports no more data.
	    			while((len=inputStream.read(buf1)) > 0) {
	    				outStream.write(buf1,0,len); 
	    			}
	    			outStream.flush(); 	            
	    			// Both streams are closed per entry, so each extracted file is complete before
	    			// the next entry starts.
	    			outStream.close();
	    			inputStream.close();
	    		}
	    		System.out.println("done");
	    		retVal = true;
	        
	    } catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	} finally {
	    		// The finally block closes whatever is still open after an exception. Errors while
	    		// closing are ignored.
	    		try {
	    			if(inputStream!=null) {
	    				inputStream.close();
	    			}
	    			if(outStream!=null) {
	    				outStream.close();
	    			}
	    			if(zipFile!=null) {
	    				zipFile.close();
	    			}
	            	outFile = null;
	    		} catch(Exception e) {
	        
	    		}
	    }
	    
	    return retVal;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The prefix carries a trailing
	 * separator so a sibling is not mistaken for a child: with base /data/out, the path
	 * /data/out2/f fails the test.
	 */
	private static boolean isWithinFolder(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	   
	/**
	 * Gunzips one file into destFName/outFileName, creating destFName first. Returns true only if
	 * the whole stream decompresses.
	 */
	public boolean unzipGZFile(String surFName, String destFName, String outFileName) {
	        boolean retVal = false;
 
			FileInputStream inputFile = null;  
			FileOutputStream outputFile = null;
			GZIPInputStream gis = null;
			int count = 0;
			
	        try {
	        	
	        	File oFile = new File(destFName);
	        	if(!oFile.exists()) {
	            	oFile.mkdirs();
	            }
	        	oFile = null;
	       
	        	// 建立对应的文件流
	        	inputFile = new FileInputStream(surFName);
	        	// The output file is created before GZIPInputStream reads the header. Input that
	        	// is not gzip therefore leaves an empty output file, which unzipFiles treats as
	        	// missing and retries on its next run.
	        	outputFile = new FileOutputStream(destFName + File.separator + outFileName);
 	
	        	// in and out
	        	gis = new GZIPInputStream(inputFile);
	            
	        	byte[] data = new byte[1024];  

	        	// read returns -1 at end of stream; any count up to 1024 is written as is.
	        	while((count = gis.read(data, 0, data.length)) != -1) {
	        		outputFile.write(data, 0, count);
	        	}
	        	        	        	
	        	retVal = true;
	        } catch (ZipException zipEx) {
	        	System.out.println(">>>>>>>>>>>>>>>>>>>>>> " + surFName + " is crashed !");
	        } catch (FileNotFoundException fEx) {
	        	fEx.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        } finally {
	        	try {
	        		if(outputFile!=null) {
	        			outputFile.flush();
	        			outputFile.close();
	        		}
	        		if(gis!=null) {
	        			gis.close();
	        		}
	        		if(inputFile!=null) {
	        			inputFile.close();
	        		}
	        	} catch (Exception e) {
	        		
	        	}	        	
	        }

	        return retVal;
	    }
	
	 /**  
     * 返回文件夹中的文件列表  
     * @return  
     */    
    public FTPFile[] getFileList(String path) {  
    	FTPFile[] fs = null;
    	
        try {   
        	// Goes up one level from the current remote directory, then into path relative to
        	// that, so the target depends on the previous call. Returns null if an IOException
        	// occurs before the listing.
        	ftpClient.changeToParentDirectory();
        	ftpClient.changeWorkingDirectory(path);
                 
            fs = ftpClient.listFiles();
            
            String tmpName = null;
          
            for(FTPFile ff : fs) {                  
            	tmpName = ff.getName();
                    
                if(ff.isDirectory()) {  
                    System.out.println("Directory --- " + tmpName);
                }else {  
                    System.out.println(tmpName);
                }                 
            }         
        } catch (IOException e) {  
            e.printStackTrace();
        }  
        
        return fs;
    }
    
    /**
     * Disconnects and sets the client to null, so later download calls return false. A second call
     * does nothing.
     */
    public void closeServer() throws IOException {    	 
        try {
            if (ftpClient!=null) {
            	ftpClient.disconnect();
            	ftpClient=null;
            }
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    
    /**
     * Expands every .gz file under the archive root's subfolder named by the first argument into
     * the matching subfolder of the unzip root. Without a non-blank first argument it only prints
     * the usage line.
     */
    public static void main(String[] args) throws Exception {
    	FtpUtil myUtil = new FtpUtil();
    	
    	// java -jar GetRemoteData.jar remoteFolder localRootFolder
    	if(args.length>0&&args[0]!=null&&!args[0].trim().isEmpty()) {	
    		String zipFilePath = "Z:\\rainmap\\downloads\\realtime\\archive" + File.separator + args[0];
        	String outPath = "Z:\\rainmap\\downloads\\realtime\\unzip" + File.separator + args[0];
        	String zipFileExt = "gz";
        	
        	myUtil.unzipFiles(zipFilePath, outPath, zipFileExt);
        	System.out.println("Done!");
    	} else {
    		System.out.println("java -jar GetRemoteData.jar remoteFolder localRootFolder");
    	}
    }
}
