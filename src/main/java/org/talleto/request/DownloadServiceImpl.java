/*
 * Serves a download by resolving the request's repository path to a local file and handing it to
 * the response; only a regular file is sent, so a missing path or a folder answers 404 with the
 * path in the message.
 */
package org.talleto.request;

import java.io.File;

import lombok.RequiredArgsConstructor;

import org.apache.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.storage.fs.service.FileService;

@Service
@RequiredArgsConstructor
public class DownloadServiceImpl implements DownloadService {

    private final FileService fileService;

    @Override
    public void process(InternalArtifactoryRequest request, JerseyArtifactoryResponse response) {
        File file = fileService.getFile(request.repoPath());
        if (file.isFile()) {
            response.setFile(file);
        } else {
            response.sendError(HttpStatus.SC_NOT_FOUND, "Could not find " + request.repoPath());
        }
    }
}
