package com.solsazo.common;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility functions to perform file operations
 *
 */
public class FileUtility {
	private Context context;
	private final File root;

	public FileUtility(Context context) {
		// Files are written only when this app-specific external directory is writable. This is
		// checked, but target paths are not required to be inside it.
		this.root = context.getExternalFilesDir(null);
		this.context = context;
	}

	/**
	 * Creates the application folder in the given path.
	 * @param path
	 */
	public void createApplicationPath(String path) {
		File applicationDirectory = new File(path);
		if (root.canWrite()) {
			if (!applicationDirectory.isDirectory()) {
				applicationDirectory.mkdirs();
			}
		}
	}

	/**
	 * Returns true if given path has at least 1 XML file.
	 * @param searchPath
	 * @return
	 */
	public boolean hasXMLFiles(String searchPath) {
		File dir = new File(searchPath);
		File[] children = dir.listFiles();
		// Returns false for a missing path, a non-directory, an unreadable directory or an empty
		// directory.
		if (!(dir.isDirectory() && children != null && children.length > 0))
			return false;

		String name;
		for (int indx = 0; indx < children.length; indx++) {
			// The extension match ignores case, so ".XML" also counts.
			name = children[indx].getName().toLowerCase();
			if (name.endsWith(".xml")) {
				return true;
			}
		}

		return false;	
	}

	/**
	 * Returns the content of the given file used for resource
	 * @param fileResourceId
	 * @return
	 */
	public String readFileToString(int fileResourceId) {
		Resources rsrs = context.getResources();
		InputStream instream = rsrs.openRawResource(fileResourceId);
		String text = "";

		try {
			// read the resource into a byte[] array
			int size = instream.available();
			byte[] buffer = new byte[size];
			instream.read(buffer);
			text = new String(buffer, 0, size, "UTF8");
			instream.close();
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
		}

		return text;
	}

	/**
	 * Returns the content of the given file
	 * @param filePath
	 * @return
	 */
	public String readFileToString(String filePath) throws FileNotFoundException {
		File file = new File(filePath);
		FileInputStream instream = new FileInputStream(file);
		String text = "";

		try {
			// read the file into a byte[] array
			int size = instream.available();
			byte[] buffer = new byte[size];
			instream.read(buffer);
			text = new String(buffer, 0, size, "UTF8");
			instream.close();
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
		}

		return text;
	}

	/**
	 * Writes the given content to the given file
	 * @param content
	 * @param fileName
	 * @return
	 */
	public boolean writeStringToFile(String content, String fileName) {
		try {
			StringBuilder text = new StringBuilder();
			text.append(content);

			// If the root is not writable, nothing is written and false is returned.
			if (root.canWrite()){
				File xmlFile = new File(fileName);
				FileWriter xmlFW = new FileWriter(xmlFile);
				BufferedWriter out = new BufferedWriter(xmlFW);
				out.write(text.toString());
				out.close();

			}

			return root.canWrite();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates file from an application resource
	 * @param folderPath
	 * @param fileName
	 * @param fileResourceId
	 * @param overwriteExisting
	 * @return
	 */
	public boolean createFileFromApp(String folderPath, String fileName, int fileResourceId, boolean overwriteExisting) {
		boolean isFileCreated = false;
		String extension = ".xml";
		// The ".xml" extension is added only when the name does not already contain it anywhere.
		if (!fileName.contains(extension))
			fileName += extension;
		if (!folderPath.endsWith(File.separator))
			folderPath += File.separator;
		String fullPath = folderPath + fileName;

		File file = new File(fullPath);
		// An empty existing file is treated as missing and rewritten.
		if (!file.exists() || file.length() == 0 || overwriteExisting)
		{
			Resources rsrs = this.context.getResources();
			InputStream instream = rsrs.openRawResource(fileResourceId);
			try {
				//read the resource into a byte[] array
				int size = instream.available();
				byte[] buffer = new byte[size];
				instream.read(buffer);
				instream.close();

				// First create a new file if no existing
				if (!file.exists())
					file.createNewFile();

				// write byte[] to file
				FileOutputStream fileOutStream = new FileOutputStream(fullPath);
				fileOutStream.write(buffer);
				fileOutStream.close();

				isFileCreated = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isFileCreated;
	}

	/**
	 * Returns true if file with the given name exists.
	 * @param directory
	 * @param fileName
	 * @return
	 */
	public boolean fileExists(String directory, String fileName) {
		// No separator is added here, so the directory must already end with one.
		File file = new File(directory + fileName);
		return file.exists();
	}

	/**
	 * Delete
	 * @param directory
	 * @param fileName
	 */
	public void deleteXmlFile(String directory, String fileName)
	{
		if(!fileName.endsWith(".xml"))
			fileName += ".xml";
		if(!directory.endsWith(File.separator))
			directory += File.separator;

		File file = new File(directory + fileName);
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * Rename to a file name
	 * @param directory
	 * @param oldFileName
	 * @param newFileName
	 * @return
	 */
	public boolean renameFile(String directory, String oldFileName, String newFileName)
	{
		boolean isSuccess = false;
		if(!oldFileName.endsWith(".xml")) oldFileName += ".xml";
		if(!newFileName.endsWith(".xml")) newFileName += ".xml";

		File from = new File(directory, oldFileName);
		// A change only in case goes through a temporary name, because some file systems treat
		// both names as the same file and a direct rename would not take effect.
		if(newFileName.equalsIgnoreCase(oldFileName) && !newFileName.equals(oldFileName)){

			isSuccess = from.renameTo(new File(directory, "tmp_" + newFileName));
			if(isSuccess){
				isSuccess = new File(directory, "tmp_" + newFileName).renameTo(
						new File(directory, newFileName));
			}
		}
		else{
			isSuccess = from.renameTo(new File(directory, newFileName));
		}

		return isSuccess;
	}

	/**
	 * Move and rename a file name
	 * @param oldDirectory
	 * @param oldFileName
	 * @param newDirectory
	 * @param newFileName
	 */
	public void moveFile(String oldDirectory, String oldFileName, String newDirectory, String newFileName)
	{
		if(!oldFileName.endsWith(".xml")) oldFileName += ".xml";
		if(!newFileName.endsWith(".xml")) newFileName += ".xml";
		
		File from = new File(oldDirectory, oldFileName);
		// The delete runs only after a successful rename, when the source is already gone; a failed
		// rename leaves the source in place.
		if (from.renameTo(new File(newDirectory, newFileName)))
			from.delete();
	}

	/**
	 * Create a copy of the file under a new name in the same directory
	 * @param oldDirectory
	 * @param fileName
	 * @param newFileName
	 */
	public String copyFile(String oldDirectory, String fileName, String newFileName) 
	{
		return this.copyFile(oldDirectory, fileName, oldDirectory, newFileName, true);
	}

	/**
	 * Create a copy of the file name
	 * @param oldDirectory
	 * @param oldFileName
	 * @param newDirectory
	 * @param newFileName
	 * @return
	 */
	private String copyFile(String oldDirectory, String oldFileName,
			String newDirectory, String newFileName, boolean appendXmlToFileName)
	{
		// Directory copies pass false so that every file name is kept exactly as it is.
		if(appendXmlToFileName) {
			if (!oldFileName.endsWith(".xml")) oldFileName += ".xml";
			if (!newFileName.endsWith(".xml")) newFileName += ".xml";
		} 

		File inputFile = new File(oldDirectory, oldFileName);
		File outputFile = new File(newDirectory, newFileName);
		try {
			FileInputStream in = new FileInputStream(inputFile);
			FileOutputStream out = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];

			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			in.close();
			out.close();
		} 
		catch (FileNotFoundException e) {
			String message = e.getMessage();
			e.printStackTrace();
			// The result is an empty string on success and the exception message on failure.
			return message;
		} 
		catch (IOException e) {
			String message = e.getMessage();
			e.printStackTrace();
			return message;
		}

		return "";
	}

	/**
	 * Create a copy of all files within the given directory and its sub files, folders, etc. 
	 * restricting the folders and files used by this application.
	 * @param sourceDirectory
	 * @param destinationDirectory
	 * @return
	 */
	public String copyDirectory(String sourceDirectory, String destinationDirectory) {

		File sourceFolder = new File(sourceDirectory);
		File[] files = sourceFolder.listFiles();

		File destinationFolder = new File(destinationDirectory);
		if (!destinationFolder.exists())
			destinationFolder.mkdirs();

		String errorMessage = "";
		if (files != null) {
			for (int indx = 0; indx < files.length; indx++) {
				if (files[indx].isFile())    // copy every file in source path to destination path
				{
					errorMessage = this.copyFile(sourceDirectory, files[indx].getName(), destinationDirectory, files[indx].getName(), false);
					// Copying stops at the first failed file, in this folder or in a subfolder.
					if (errorMessage != null && !errorMessage.isEmpty())
					{
						return errorMessage;
					}					
				}
				else if (files[indx].isDirectory())    // run this operation for all folders for subdirectory
				{
					// Only these three subfolder names are descended into, matched without regard
					// to case.
					if(files[indx].getName().equalsIgnoreCase("inventorylist") || 
							files[indx].getName().equalsIgnoreCase("shoppinglist") ||
							files[indx].getName().equalsIgnoreCase("images")){

						errorMessage = copyDirectory(files[indx].getPath(), destinationDirectory 
								+ (destinationDirectory.endsWith(File.separator) ? "" : File.separator)
								+ files[indx].getName());
						if (errorMessage != null && !errorMessage.isEmpty())
						{
							return errorMessage;
						}
					}
				}
			}
		} 

		return errorMessage;
	}


	public static void deleteFile(String filePath)
	{
		File file = new File(filePath);
		if(file.exists()){
			file.delete();
		}
	}

}
