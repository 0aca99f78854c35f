/*
 * Keeps app-wide state in memory for callers that share it through getInstance: the phone's root
 * ContentNode, a media server address and an AudisonSystem. No code here saves these values, so
 * each setter replaces a field and later getters on any caller see the latest value.
 */
package com.welreto.manager;

import com.welreto.dlna.dms.ContentNode;
import com.welreto.network.responses.AudisonSystem;

public class PersistenceManager {


    private static PersistenceManager instance;
    private ContentNode phoneRootNode;
    private String mediaServerAddress = null;
    private AudisonSystem audisonSystem;

    private PersistenceManager() {
    }

   public ContentNode getPhoneRootNode() {
        return phoneRootNode;
    }
    public void setPhoneRootNode(ContentNode phoneRootNode) {
        this.phoneRootNode = phoneRootNode;
    }

    public static PersistenceManager getInstance(){
        // Built on first use; every later call returns that same object.
        if(instance == null) {
            instance = new PersistenceManager();
        }

        return instance;
    }

    public String getMediaServerAddress() {
        return mediaServerAddress;
    }

    public void setMediaServerAddress(String mediaServerAddress) {
        this.mediaServerAddress = mediaServerAddress;
    }

    public AudisonSystem getAudisonSystem() {
        return audisonSystem;
    }

    public void setAudisonSystem(AudisonSystem audisonSystem) {
        this.audisonSystem = audisonSystem;
    }
}
