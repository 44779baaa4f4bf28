package com.dravanex.scale.model;

/**
 * Scale indicator settings handed to the WSP sender. No member is read yet.
 */
public class IndicateConfig {
}
