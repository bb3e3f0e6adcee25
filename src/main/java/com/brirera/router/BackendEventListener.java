package com.brirera.router;

// Backend events interface class

public interface BackendEventListener
{
    // indicating the type of upload
    void onUploadStart(String message);
    // one main result
    void onMotionUploadResult(int errCode);
    // report numbers of files: nFiles = files to upload, nEfficient = files uploaded
    void onMultipleFilesUploaded(int nFiles, int nEfficient);
}
