/*
 * Callbacks that receive magnetic-stripe data, either split into per-track buffers with their
 * lengths or as one buffer.
 */
package com.cysavio.device;

import java.nio.ByteBuffer;

public interface AccessMSRDataListener {
	
	public void AccessDataMSRTracksRx(char deviceType, ByteBuffer[] TrackData, int[] TrackLengths);
	public void AccessDataMSRRx(char deviceType, ByteBuffer data, int length);

}
