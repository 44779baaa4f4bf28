package com.dravanex.scale.wsp.model.send;

/**
 * Voice prompt settings of a scale. No scale handled here speaks, so it carries nothing yet.
 */
public class VoiceBroadcastConfig {
}
