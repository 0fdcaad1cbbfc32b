package com.ixtenix.talkingfriends.ad;

/**
 * Parameters of an ad manager.
 */
public interface AdParams {
}
