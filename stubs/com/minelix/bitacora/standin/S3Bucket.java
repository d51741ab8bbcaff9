// Local stand-in for the app's server and S3: this part is the S3 bucket (S3Helper.BUCKET), kept in memory and
// served path-style by BitacoraServer under /s3/<bucket>/<key>. It answers what TransferUtility and
// AmazonS3Client.getObjectMetadata send: PUT, GET with Range, HEAD, and multipart uploads. Signatures are not checked.
package com.minelix.bitacora.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class S3Bucket {

    static final String BUCKET = "bitacora-attachments";
    private static final String XMLNS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

    private static class StoredObject {
        final byte[] data;
        final String etag;
        final long modified = System.currentTimeMillis();

        StoredObject(byte[] data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** Multipart uploads in progress: upload id -> part number -> part. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BitacoraServer.S3.length() + 1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Map<String, String> query = BitacoraServer.query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        String uploadId = query.get("uploadId");
        BitacoraServer.log(method + " " + ex.getRequestURI() + " (" + body.length + " bytes)");

        if (!bucket.equals(BUCKET)) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist", bucket);
        } else if (method.equals("PUT")) {
            byte[] data = decodeChunks(ex.getRequestHeaders(), body);
            String etag = hex(md5(data));
            if (uploadId != null) {
                Map<Integer, byte[]> parts = uploads.get(uploadId);
                if (parts == null) {
                    error(ex, 404, "NoSuchUpload", "The specified upload does not exist", uploadId);
                    return;
                }
                // Part numbers are stored as sent, unlike S3, which accepts only 1 to 10000; a
                // part sent twice under one number replaces the earlier one, as in S3.
                parts.put(Integer.parseInt(query.get("partNumber")), data);
            } else {
                objects.put(key, new StoredObject(data, etag));
            }
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new ConcurrentHashMap<>());
            xml(ex, 200, "<InitiateMultipartUploadResult" + XMLNS + "><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("POST") && uploadId != null) {
            complete(ex, bucket, key, uploadId, new String(body, StandardCharsets.UTF_8));
        } else if (method.equals("DELETE") && uploadId != null) {
            // This answers 204 even when the upload id is unknown, unlike S3, which answers 404
            // NoSuchUpload.
            uploads.remove(uploadId);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else if (method.equals("GET") || method.equals("HEAD")) {
            get(ex, key, method.equals("HEAD"));
        } else {
            // DELETE without an upload id ends here with 405, unlike S3, where it deletes the
            // object and answers 204.
            error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource", key);
        }
    }

    /** Joins the parts named in the CompleteMultipartUpload body, in its order, into the object. */
    private void complete(HttpExchange ex, String bucket, String key, String uploadId, String request)
            throws IOException {
        Map<Integer, byte[]> parts = uploads.get(uploadId);
        if (parts == null) {
            error(ex, 404, "NoSuchUpload", "The specified upload does not exist", uploadId);
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        int count = 0;
        Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(request);
        while (m.find()) {
            byte[] part = parts.get(Integer.parseInt(m.group(1)));
            if (part == null) {
                // Only missing parts are refused here; S3 also refuses parts out of ascending
                // order and any part but the last under 5 MiB, and this stub checks neither.
                error(ex, 400, "InvalidPart", "Part " + m.group(1) + " was not uploaded", key);
                return;
            }
            data.write(part);
            digests.write(md5(part));
            count++;
        }
        uploads.remove(uploadId);
        String etag = hex(md5(digests.toByteArray())) + "-" + count;
        objects.put(key, new StoredObject(data.toByteArray(), etag));
        String location = "http://" + ex.getRequestHeaders().getFirst("Host") + BitacoraServer.S3 + "/" + bucket
                + "/" + key;
        xml(ex, 200, "<CompleteMultipartUploadResult" + XMLNS + "><Location>" + location + "</Location><Bucket>"
                + bucket + "</Bucket><Key>" + key + "</Key><ETag>\"" + etag + "\"</ETag>"
                + "</CompleteMultipartUploadResult>");
    }

    /** GET answers a "bytes=from-" or "bytes=from-to" Range with 206; HEAD sends the headers alone. */
    private void get(HttpExchange ex, String key, boolean head) throws IOException {
        // A GET on the bucket itself arrives with the empty key and gets NoSuchKey, unlike S3,
        // which lists the bucket's objects.
        StoredObject object = objects.get(key);
        if (object == null) {
            if (head) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            } else {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
            }
            return;
        }
        int length = object.data.length;
        int from = 0, to = length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Headers headers = ex.getResponseHeaders();
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            if (from >= length) {
                error(ex, 416, "InvalidRange", "The requested range is not satisfiable", key);
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        headers.set("ETag", "\"" + object.etag + "\"");
        headers.set("Last-Modified", rfc822.format(new Date(object.modified)));
        headers.set("Content-Type", "application/octet-stream");
        headers.set("Accept-Ranges", "bytes");
        if (head) {
            headers.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, to - from + 1);
            ex.getResponseBody().write(object.data, from, to - from + 1);
        }
        ex.close();
    }

    /**
     * The AWS SDK signs PutObject and UploadPart bodies chunk by chunk ("aws-chunked"):
     * "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" repeated, ending with a chunk of size 0.
     */
    private static byte[] decodeChunks(Headers headers, byte[] body) {
        String contentSha = headers.getFirst("x-amz-content-sha256");
        if (contentSha == null || !contentSha.startsWith("STREAMING-")) {
            return body;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (true) {
            int end = i;
            while (body[end] != '\r') {
                end++;
            }
            int size = Integer.parseInt(new String(body, i, end - i, StandardCharsets.US_ASCII).split(";")[0], 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, end + 2, size);
            i = end + 2 + size + 2;
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message, String resource)
            throws IOException {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><Resource>" + resource
                + "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    private static void xml(HttpExchange ex, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
