// Stand-in for Adobe's AEM upload client (com.adobe.aem.upload.client): the outcome for one file.
package com.adobe.aem.upload.client;

import java.util.List;

public class FileUploadResult {
    private final String fileName;
    private final List<String> errors;

    public FileUploadResult(String fileName, List<String> errors) {
        this.fileName = fileName;
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "FileUploadResult " + fileName + (errors.isEmpty() ? " ok" : " errors " + errors);
    }
}
