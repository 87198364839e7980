package com.veldalin.ui.util;

/** Ids shared by loaders and async tasks.
 */
public interface LoaderIds {
    
    int CURSOR_GET_MUTE = 10;
    
    /**
     * Keep each value distinct so a callback can tell the requests apart.
     */
    int ASYNC_CURRENT_ACCOUNT = 7;
    int ASYNC_INSERT_MUTE = 11;
    int ASYNC_DELETE_MUTE = 12;
    
    int ASYNC_HS_CREATE = 20; 
}
