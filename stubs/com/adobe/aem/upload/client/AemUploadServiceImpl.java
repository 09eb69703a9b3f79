// Stand-in for Adobe's AEM upload client (com.adobe.aem.upload.client): sends each file to the folder URL
// as a multipart POST (one part, named by the file), with the headers it is given. See README.md.
package com.adobe.aem.upload.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class AemUploadServiceImpl {

    public CompletableFuture<UploadResult> uploadFiles(DirectBinaryUploadOptions options) {
        return CompletableFuture.supplyAsync(() -> {
            List<FileUploadResult> results = new ArrayList<>();
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                for (UploadFile uploadFile : options.getUploadFiles()) {
                    List<String> errors = new ArrayList<>();
                    try {
                        HttpPost post = new HttpPost(options.getUrl());
                        for (Map.Entry<String, String> header : options.getHeaders().entrySet()) {
                            post.addHeader(header.getKey(), header.getValue());
                        }
                        post.setEntity(MultipartEntityBuilder.create()
                                .addBinaryBody("*", new File(uploadFile.getFilePath()),
                                        ContentType.APPLICATION_OCTET_STREAM, uploadFile.getFileName())
                                .build());
                        HttpResponse response = client.execute(post);
                        int status = response.getStatusLine().getStatusCode();
                        EntityUtils.consume(response.getEntity());
                        if (status < 200 || status >= 300) {
                            errors.add("HTTP " + status);
                        }
                    } catch (Exception e) {
                        errors.add(e.toString());
                    }
                    results.add(new FileUploadResult(uploadFile.getFileName(), errors));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return new UploadResult(results);
        });
    }
}
