package com.elrilix.evidianauthenticator.net;

/**
 * call back for RESTful interface
 *
 */
public interface RestCallBack {
    /**
     * id is the tag given to queueRequest. RESTClient casts it to String.
     */
    void onRestResponse(Response r, Object id);
}
