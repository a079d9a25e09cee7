/* Stand-in for CameraX's use case (see androidx.camera.lifecycle.ProcessCameraProvider). */
package androidx.camera.core;

public abstract class UseCase
{
}
