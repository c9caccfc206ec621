package com.google.android.gles_jni;

/**
 * Stands in for the platform's GL binding in the tests' JVM (see the test EGLContext): EGL's context constants make
 * one, and the real one needs its missing native part. Nothing draws through it.
 */
public class GLImpl {
}
