/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves; zxing-lite's scan screen
 * (QRCodeScanActivity) starts the camera through it. The camera is a device and this host has
 * none: the provider is at hand at once, and binding the camera's use cases fails, as CameraX's
 * own does on a device without a camera (the scan screen logs it and still reads codes from
 * pictures picked from the album).
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider
{
	private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

	public static ListenableFuture<ProcessCameraProvider> getInstance(Context context)
	{
		return new ListenableFuture<ProcessCameraProvider>()
		{
			public void addListener(Runnable listener, Executor executor)
			{
				executor.execute(listener);
			}

			public boolean cancel(boolean mayInterruptIfRunning)
			{
				return false;
			}

			public boolean isCancelled()
			{
				return false;
			}

			public boolean isDone()
			{
				return true;
			}

			public ProcessCameraProvider get()
			{
				return INSTANCE;
			}

			public ProcessCameraProvider get(long timeout, TimeUnit unit)
			{
				return INSTANCE;
			}
		};
	}

	public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases)
	{
		throw new IllegalArgumentException("No camera on this host matches " + selector);
	}

	public void unbindAll()
	{
	}
}
