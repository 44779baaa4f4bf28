package com.dravanex.scale.wsp.model.send;

/**
 * Parameter type of WspSend.setUserVoiceBroadcast, which NewWspSendManager leaves empty; nothing
 * reads it, so it carries nothing.
 */
public class VoiceBroadcastConfig {
}
