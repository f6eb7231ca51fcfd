package com.velbevik.tools;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;

/**
 * Uploads the user's pictures and receipts to S3. The app ships no S3 credentials, so requests
 * are sent unsigned.
 */
public final class S3Uploader {
	private static AmazonS3Client client;
	private static S3Uploader instance;
	private final TransferUtility transferUtility;

	private S3Uploader(Context context) {
		transferUtility = getTransferUtility(context);
	}

	public static synchronized AmazonS3Client getClient(Context context) {
		if (client == null) {
			client = new AmazonS3Client(new AnonymousAWSCredentials());
		}
		return client;
	}

	public static TransferUtility getTransferUtility(Context context) {
		return TransferUtility.builder().s3Client(getClient(context)).context(context.getApplicationContext()).build();
	}

	public static synchronized S3Uploader getInstance(Context context) {
		if (instance == null) {
			instance = new S3Uploader(context.getApplicationContext());
		}
		return instance;
	}

	/** Uploads at once on the calling thread; the result of the put. */
	public static PutObjectResult upload(Context context, String bucket, String key, File file, CannedAccessControlList acl) {
		return getClient(context).putObject(new PutObjectRequest(bucket, key, file).withCannedAcl(acl));
	}

	/** Queues an upload with the transfer service; the observer reports its progress. */
	public TransferObserver upload(String bucket, String key, File file, ObjectMetadata metadata, CannedAccessControlList acl) {
		return transferUtility.upload(bucket, key, file, metadata, acl);
	}
}
