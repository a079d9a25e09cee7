/*
 * Stand-in for CameraX's image analysis use case (see androidx.camera.lifecycle.ProcessCameraProvider):
 * with no camera on this host no frame reaches an analyzer.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase
{
	public void setAnalyzer(Executor executor, Analyzer analyzer)
	{
	}

	public interface Analyzer
	{
		void analyze(ImageProxy image);
	}

	public static final class Builder
	{
		public Builder setBackpressureStrategy(int strategy)
		{
			return this;
		}

		public Builder setTargetAspectRatio(int aspectRatio)
		{
			return this;
		}

		public Builder setTargetResolution(Size resolution)
		{
			return this;
		}

		public ImageAnalysis build()
		{
			return new ImageAnalysis();
		}
	}
}
