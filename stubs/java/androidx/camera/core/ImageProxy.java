/* Stand-in for CameraX's camera frame (see androidx.camera.lifecycle.ProcessCameraProvider). */
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable
{
	void close();

	int getFormat();

	int getWidth();

	int getHeight();

	PlaneProxy[] getPlanes();

	interface PlaneProxy
	{
		ByteBuffer getBuffer();
	}
}
