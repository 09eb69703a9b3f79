// Stand-in for Adobe's AEM upload client (com.adobe.aem.upload.client): the upload's target folder URL,
// its files and the headers to send. See README.md.
package com.adobe.aem.upload.client;

import java.util.List;
import java.util.Map;

public class DirectBinaryUploadOptions {
    private final List<UploadFile> uploadFiles;
    private final String url;
    private final Map<String, String> headers;

    private DirectBinaryUploadOptions(List<UploadFile> uploadFiles, String url, Map<String, String> headers) {
        this.uploadFiles = uploadFiles;
        this.url = url;
        this.headers = headers;
    }

    public List<UploadFile> getUploadFiles() {
        return uploadFiles;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {
        private List<UploadFile> uploadFiles;
        private String url;
        private Map<String, String> headers;

        public Builder setUploadFiles(List<UploadFile> uploadFiles) {
            this.uploadFiles = uploadFiles;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public DirectBinaryUploadOptions build() {
            return new DirectBinaryUploadOptions(uploadFiles, url, headers);
        }
    }
}
