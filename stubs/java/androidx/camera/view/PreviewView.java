/*
 * Stand-in for CameraX's preview view (see androidx.camera.lifecycle.ProcessCameraProvider): a
 * plain view where the camera's picture would be; this host has no camera, so it stays empty.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View
{
	private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

	public PreviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Preview.SurfaceProvider getSurfaceProvider()
	{
		return surfaceProvider;
	}
}
