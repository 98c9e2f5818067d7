/*
 * Shows how REST clients are built against the host named by the `dam.host` system property, using
 * credentials read from classpath resources. `main` first builds and closes a client from a local
 * token. It then builds a second client from service credentials, uses it to create one folder,
 * and closes it quietly. `getFile` walks a local directory tree recursively, creating a remote
 * folder for each subdirectory it finds.
 */
package com.lge.dam;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.io.IOUtils;

public class Sample {

    public static void main(String[] args) {
        // Falls back to the example author host when the `dam.host` property is not set.
        final String devHost = System.getProperty("dam.host", "https://author-dam.example/");
        final String devLocalTokenPath = "com/lge/dam/auth/lg_dev_local_token.json";
        final String devServiceCredentialPath = "com/lge/dam/auth/lg_dev_service_token.json";

        RestClient restClient = null;
        String displayName = "ff";
        System.out.println("폴더명 :: " + displayName);
        try {
            System.out.println("- initialize local token");
            // The resource is looked up through the class loader, so the path is relative to the
            // classpath root, not the working directory.
            String token = IOUtils.toString(Sample.class.getClassLoader().getResource(devLocalTokenPath), "UTF-8");
            restClient = RestClientFactory.createWithLocalToken(devHost, token);
            // This client is closed right away; the local-token step only shows that construction
            // succeeds.
            restClient.close();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }

        try {
            System.out.println("- initialize service credentials");
            String credentials = IOUtils.toString(Sample.class.getClassLoader().getResource(devServiceCredentialPath), "UTF-8");
            restClient = RestClientFactory.createWithServiceCredentials(devHost, credentials);
        } catch (IOException e) {
            // Failure here is rethrown unchecked because the folder step below needs this client.
            throw new RuntimeException(e);
        }

        try {
            System.out.println("- create folder");
            // The name goes through `RestClient.getValidFolderName`, while the raw display name is
            // passed unchanged as the third argument.
            String res = restClient.createFolder("/channel/wcms/uk/mig_test", RestClient.getValidFolderName(displayName), displayName);
            System.out.println(res);
        } catch (GeneralSecurityException | IOException e) {
            System.err.println(e.getMessage());
        }
        // `closeQuietly` discards any exception thrown while closing.
        IOUtils.closeQuietly(restClient);
    }

    public static void getFile(String path, RestClient restClient) {
        File rootFolder = new File(path);
        File[] list = rootFolder.listFiles();

        try {
            // The inner catch keeps one failing entry from stopping the loop, and the outer catch
            // reports anything thrown outside it.
            for (File f : list) {
                try {
                    System.out.println(f.getPath());
                    if (f.isDirectory()) {
                        // The parent path is fixed, so folders for nested directories are all
                        // created under the same remote path, not under their own parent.
                        String res = restClient.createFolder("/channel/wcms/uk/mig_test", RestClient.getValidFolderName(f.getName()), f.getName());
                        System.out.println(res);
                        getFile(f.getPath(), restClient);
                    }
                } catch(Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
