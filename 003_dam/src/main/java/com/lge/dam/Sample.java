/*
 * Builds a client from a local token read off the classpath and closes it at once, then builds a
 * second client from service credentials and creates one folder under "/content/lge/". The host
 * comes from the "dam.host" system property, with a default. The folder's name is the first
 * argument after sanitizing, and its title is the raw argument.
 */
package com.lge.dam;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Sample {	
	public static void main(String[] args) {
	  String devHost = System.getProperty("dam.host", "https://author.example/");
      String devLocalTokenPath = "com/lge/dam/auth/lg_dev_local_token.json";
      String devServiceCredentialPath = "com/lge/dam/auth/lg_prod_service_token.json";
	  RestClient client = null;
	  // With no argument this throws ArrayIndexOutOfBoundsException before any request is made.
	  String folderName = args[0];
	    
	  try {
	    	//create local Token
            System.out.println("- initialize local token");
	        String devLocalToken = IOUtils.toString(Sample.class.getClassLoader()
	        .getResource(devLocalTokenPath), "UTF-8");		        
	        // This client only exercises local-token setup and is closed right away; if reading
	        // the token fails, only the message is printed and the run goes on.
	        RestClient tempClient = RestClientFactory.createWithLocalToken(devHost, devLocalToken);
	        tempClient.close();
	       
	    } catch (IOException e) {
            System.err.println(e.getMessage());
        }
	  
	  try {
            System.out.println("- initialize service credentials");
            String devServiceCredential =  IOUtils.toString(
            Sample.class.getClassLoader().getResource(devServiceCredentialPath), "UTF-8");
            client = RestClientFactory.createWithServiceCredentials(devHost, devServiceCredential);
            String target = "/content/lge/";
            
            try {
            	// E.g. the argument "Q1 report.v2" gives the name "Q1_report_v2" and keeps "Q1
            	// report.v2" as the title; an error here is printed, so the close below still
            	// runs.
            	client.createFolder(target,RestClient.getValidFolderName(folderName), folderName);
            }catch(Exception e) {
            	e.printStackTrace();
            }            
            IOUtils.closeQuietly(client);
	  }
	  catch (IOException e) {
	      // A failure reading the credentials or creating the client stops the program unchecked.
	      throw new RuntimeException(e);
	  }
	}

}
