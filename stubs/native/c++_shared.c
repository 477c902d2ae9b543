/* Stands in for the C++ shared runtime (libc++_shared) that RenderingNativeWrapper loads first; it is empty on purpose. */
