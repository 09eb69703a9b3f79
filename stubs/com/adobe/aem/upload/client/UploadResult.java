// Stand-in for Adobe's AEM upload client (com.adobe.aem.upload.client): the results of one upload call.
package com.adobe.aem.upload.client;

import java.util.List;

public class UploadResult {
    private final List<FileUploadResult> fileUploadResults;

    public UploadResult(List<FileUploadResult> fileUploadResults) {
        this.fileUploadResults = fileUploadResults;
    }

    public List<FileUploadResult> getFileUploadResults() {
        return fileUploadResults;
    }
}
