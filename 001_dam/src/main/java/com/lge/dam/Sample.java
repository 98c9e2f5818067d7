/*
 * Creates one remote asset folder named by the first command-line argument, after building clients
 * from a local token and from service credentials. The local-token client is closed as soon as it
 * is built, and only the service-credentials client does any work. getFile walks a local directory
 * tree, creating a remote folder for each subdirectory and uploading each file through a temporary
 * copy.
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
		final String devHost = System.getProperty("dam.host", "https://dam-author.example/");
		final String devLocalTokenPath = "com/lge/dam/auth/lg_dev_local_token.json";
		final String devServiceCredentialPath = "com/lge/dam/auth/lg_dev_service_token.json";

		RestClient client = null;

		// With no arguments this throws ArrayIndexOutOfBoundsException before any client is built.
		String folderName = args[0];

		try {
			System.out.println("- initialize local token");
			String devLocalToken = IOUtils.toString(Sample.class.getClassLoader().getResource(devLocalTokenPath), "UTF-8");
			client = RestClientFactory.createWithLocalToken(devHost, devLocalToken);
			client.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}

		try {
			System.out.println("- initialize service credentials");
			String devServiceCredential = IOUtils.toString(Sample.class.getClassLoader().getResource(devServiceCredentialPath), "UTF-8");
			client = RestClientFactory.createWithServiceCredentials(devHost, devServiceCredential);


			// 폴더 생성
			String target = "/channel/wcms/uk/mig_test/";
			try {
				// The name goes through getValidFolderName while the title keeps the raw argument,
				// so "my folder.v2" becomes name "my_folder_v2" with title "my folder.v2".
				client.createFolder(target, RestClient.getValidFolderName( folderName), folderName);
			} catch(Exception e) {
				e.printStackTrace();
			}
			IOUtils.closeQuietly(client);
		} catch (IOException e) {

			// An IOException from reading the credentials or building the client ends main as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	//폴더 구조
	public static void getFile(String path, RestClient client, String dir) {
		// 파라미터로 받은 경로(path)의 파일 또는 디렉토리를 불러와 배열에 넣음
		File folder = new File(path);
		// listFiles gives null when path is not a readable directory; the loop then throws
		// NullPointerException, which the outer catch prints.
		File[] children = folder.listFiles();
		String target = "/channel/wcms/uk/mig_test/";
		InputStream in = null;
		try {

			for (File child : children) {
				try {
					// 디렉토리일 경우 재귀로 파일을 불러옴
					if (child.isDirectory()) {
						// Every subdirectory, at any depth, is created directly under target, and
						// its files upload to target plus that sanitized name.
						String childDir = RestClient.getValidFolderName( child.getName());
						client.createFolder(target, childDir, child.getName());
						// 재귀로 불러온 파일들은 디렉토리를 자기자신(child)으로 함
						getFile(child.getPath(),client ,childDir);
					} else {
						// 파일일 경우 임시 파일로 복사

						File demoImage =  File.createTempFile("demo", ".jpg");
						// The copy is removed only when the JVM exits, so each uploaded file
						// leaves a temp file until then.
						demoImage.deleteOnExit();
						in = new FileInputStream(child);
						FileUtils.copyInputStreamToFile(in, demoImage);



						// 업로드
						System.out.println("uploadPath :: "+ target+dir);
						client.upload(demoImage, target+dir, child.getName());
					}
				} catch(Exception e) {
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
