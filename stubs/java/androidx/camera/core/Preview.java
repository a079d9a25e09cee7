/* Stand-in for CameraX's preview use case (see androidx.camera.lifecycle.ProcessCameraProvider). */
package androidx.camera.core;

public final class Preview extends UseCase
{
	/** No camera draws into it on this host. */
	public void setSurfaceProvider(SurfaceProvider surfaceProvider)
	{
	}

	public interface SurfaceProvider
	{
	}

	public static final class Builder
	{
		public Preview build()
		{
			return new Preview();
		}
	}
}
