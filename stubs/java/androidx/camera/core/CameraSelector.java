/* Stand-in for CameraX's camera selector (see androidx.camera.lifecycle.ProcessCameraProvider). */
package androidx.camera.core;

public final class CameraSelector
{
	public static final class Builder
	{
		public CameraSelector build()
		{
			return new CameraSelector();
		}
	}
}
