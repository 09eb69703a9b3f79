// Stand-in for Adobe's AEM upload client (com.adobe.aem.upload.client), which no registry serves:
// only the members that MyHttpClient.PutNodeContentCloud calls. See README.md.
package com.adobe.aem.upload.client;

public class UploadFile {
    private final String fileName;
    private final String filePath;

    private UploadFile(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public static class Builder {
        private String fileName;
        private String filePath;

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public UploadFile build() {
            return new UploadFile(fileName, filePath);
        }
    }
}
