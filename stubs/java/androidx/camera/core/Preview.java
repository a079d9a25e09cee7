/* Stand-in for CameraX's preview use case (see androidx.camera.lifecycle.ProcessCameraProvider). */
package androidx.camera.core;

public final class Preview extends UseCase
{
	private SurfaceProvider surfaceProvider;

	public void setSurfaceProvider(SurfaceProvider surfaceProvider)
	{
		this.surfaceProvider = surfaceProvider;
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
