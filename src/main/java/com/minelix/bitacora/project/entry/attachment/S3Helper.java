/*
 * Creates an S3 client from a JSON token holding temporary session credentials, caches it until a
 * token with a different session token arrives, and offers it as TransferUtility instances or
 * through object-existence checks. Tokens are passed in or, for the TransferUtility overload that
 * takes an organization id, read from OrgsTable.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.Context;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.minelix.bitacora.organization.OrgsTable;

import org.json.JSONException;
import org.json.JSONObject;

public class S3Helper {

	public static final String BUCKET = "bitacora-attachments";
	
	Context context;
	String currentToken;
	AmazonS3 s3;

	public S3Helper(Context context) {
		this.context = context;
	}
	
	/**
	 * The returned provider always hands out the same three values and its refresh does nothing,
	 * so new credentials need a new client; this method also records the session token that getS3
	 * compares against.
	 */
	private AWSCredentialsProvider getCredentialsProvider(JSONObject token) throws JSONException{
		final String accessKeyId = token.getString("access_key_id");
		final String secretAccessKey = token.getString("secret_access_key");
		final String sessionToken = currentToken = token.getString("session_token");
		return new AWSCredentialsProvider(){
			
			@Override
			public AWSCredentials getCredentials() {
				return new BasicSessionCredentials(accessKeyId,
                		secretAccessKey,
                		sessionToken);
			}

			@Override
			public void refresh() {
			}
		};
	}
	
	private AmazonS3 getS3(JSONObject token) throws JSONException {
		// A new client is built when none exists or the session token changed; the null check runs
		// first, so currentToken is never read before being set.
		if (s3 == null || !currentToken.equals(token.getString("session_token"))) {
			s3 = new AmazonS3Client(
                getCredentialsProvider(token),
                Region.getRegion("us-east-1"));
			// A system property can point the client at another endpoint, with path-style bucket
			// addressing.
			if (System.getProperty("bitacora.s3_endpoint") != null) {
				s3.setEndpoint(System.getProperty("bitacora.s3_endpoint"));
				s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			}
		}
		
		return s3;
	}
	
	public TransferUtility getTransferUtility(JSONObject token) {
		try {
			return TransferUtility.builder()
					.s3Client(getS3(token))
					.context(context)
					.build();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Returned when the token lacks one of the required fields.
		return null;
	}
	
	public TransferUtility getTransferUtility(long orgId) {
		JSONObject token = new OrgsTable().getS3Token(orgId);
		if (token != null) {
			return getTransferUtility(token);
		}
		
		// Returned when the organization has no stored token.
		return null;
	}
	
	public boolean doesResourceExist(JSONObject token, String uri) {
		try {
			getS3(token).getObjectMetadata(BUCKET, uri); // will throw exception if object does not exist
			return true;
		} catch (AmazonServiceException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
