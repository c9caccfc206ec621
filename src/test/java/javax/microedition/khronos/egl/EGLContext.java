package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stands in for the platform's EGLContext in the tests' JVM (test classes come first on the class path): EGL's
 * native part is missing there, and javax classes are loaded outside Robolectric, so no shadow reaches them.
 * {@code getEGL()} answers an EGL without displays or configurations (every call returns false, null or 0).
 */
public abstract class EGLContext {

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    public abstract GL getGL();
}
