package org.talleto.api.request;

import java.io.File;
import java.net.URLConnection;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

/**
 * Collects what a {@link DownloadService} answers and turns it into a JAX-RS response.
 */
@Getter
public class JerseyArtifactoryResponse {

    private int status = HttpStatus.SC_OK;
    private String message;
    private File file;

    public void sendError(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isError() {
        return status >= 400;
    }

    /**
     * @return the served file; call it only when {@link #isError()} is false
     */
    public Response build() {
        String type = StringUtils.defaultIfEmpty(URLConnection.guessContentTypeFromName(file.getName()), MediaType.APPLICATION_OCTET_STREAM);
        return Response.status(status).entity(file).type(type).header("Content-Length", file.length()).build();
    }
}
