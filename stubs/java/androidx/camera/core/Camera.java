/* Stand-in for CameraX's camera (see androidx.camera.lifecycle.ProcessCameraProvider): this host has none to give. */
package androidx.camera.core;

public interface Camera
{
}
