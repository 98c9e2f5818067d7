/*
 * Mirrors a local folder tree into a remote asset store under a fixed base folder. main first
 * builds and at once closes a client from a local token, then builds a client from service
 * credentials and hands it to getFile. getFile lists one directory and creates a remote folder for
 * each subdirectory. It then recurses with the sanitized relative path, so nesting is kept. Plain
 * files are copied into temporary files that are deleted when the JVM exits.
 */
package com.lge.dam;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Sample {

	public static void main(String[] args) {

		final String devHost = System.getProperty("dam.host", "https://aem-author.example/");
		final String devLocalTokenPath = "com/lge/dam/auth/lg_dev_local_token.json";
		final String devServiceCredentialPath = "com/lge/dam/auth/lg_dev_service_token.json";

		RestClient client = null;
		
		// The local root folder comes from the first argument; with no argument this throws
		// ArrayIndexOutOfBoundsException before any client exists.
		String path = args[0];
		System.out.println ("path :: " + path);

		System.out.println("- initialize local token");

		try {
			String devLocalToken = IOUtils.toString(Sample.class.getClassLoader().getResource(devLocalTokenPath), "UTF-8");
			
			// The empty try-with-resources block closes the client at once, so this step only
			// checks that a client can be built from the local token.
			try (RestClient tempClient = RestClientFactory.createWithLocalToken(devHost, devLocalToken)) {
			}
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
		}

		System.out.println("- initialize service credentials");

		try {
			String devServiceCredential = IOUtils.toString(Sample.class.getClassLoader().getResource(devServiceCredentialPath), "UTF-8");
			client = RestClientFactory.createWithServiceCredentials(devHost, devServiceCredential);
			
			// - walk the local folder tree and create matching remote folders
			Sample.getFile(path, client, "");
			IOUtils.closeQuietly(client);

		} catch (IOException ex) {
			// Failure to read the credentials or build the client ends main unchecked; errors
			// inside the walk are caught in getFile instead.
			throw new RuntimeException(ex);
		}

	}
	
	public static void getFile(String path, RestClient client, String dir) {
		File dirFile = new File(path);
		// listFiles returns null when path is not a readable directory; the loop then throws, and
		// the outer catch prints it.
		File[] fileList = dirFile.listFiles();
		String target = "/channel/wcms/uk/mig_test/";
		if (!dir.isEmpty()) {
			// For example, dir "a/b" gives "/channel/wcms/uk/mig_test/a/b/".
			target = target + dir + "/";
		}

		InputStream in = null;
		try {
			for(File file : fileList) {
				try {
				
					System.out.println(file.getPath());
				
					if (file.isDirectory()) {
						// The remote name is sanitized while the original name becomes the title,
						// so "My Photos" is created as "My_Photos" titled "My Photos".
						String newFolder = client.createFolder(target, RestClient.getValidFolderName(file.getName()), file.getName());
						System.out.println(newFolder);
						// The path of the folder just created, below the base, is passed down, so
						// nested contents go under their parent's folder.
						Sample.getFile(file.getPath(), client, (dir.isEmpty() ? "" : dir + "/") + RestClient.getValidFolderName(file.getName()));
						continue;
					} else {
						// copy the listed file into a temporary file
						File demoImage = File.createTempFile("demo", ".jpg");
						demoImage.deleteOnExit();
					
						in = new FileInputStream(file);
					    FileUtils.copyInputStreamToFile(in, demoImage);
					}
				} catch(Exception e) {
					// Catching per entry lets the remaining siblings be processed after one fails.
					e.printStackTrace();
				}
			}
			if (in != null) {
				in.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
