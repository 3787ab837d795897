package org.talleto.shadow;

public interface ShadowRequestService {

    /**
     * Replays the request on its shadow route and compares the answer with the original response (may be null).
     */
    ShadowResponseType executeShadow(ShadowRequestContext request, ShadowResponseContext response);
}
