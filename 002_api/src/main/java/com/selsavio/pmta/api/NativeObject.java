package com.selsavio.pmta.api;

/*
 * Abstract class used for for memory-guarded pointer-holding classes
 *
 * The NativeObject holds a native (C) heap-allocated memory object (or
 * any other long value (64-bit)), as a long. If it is not explicitly
 * freed, it will automatically be freed when the object is garbage
 * collected. If it has been freed, it may no longer be used.
 *
 * Classes derived from NativeObject will need to implement the Free
 * method with the freeing function corresponding to the alloc/init
 * of their native object
 *
 */
public abstract class NativeObject {

    /**
     * Create a new holder for a native allocation
     *
     * @param object    A native (C) order long value
     */
    public NativeObject(long object) {
        _nativeObject = object;
    }
    
    /**
     * return a a long value for this object
     *
     * @return The long value currently held as an object, or zero if it has been free()ed
     */
    public long toLong() {
        return _nativeObject;
    }
    
    /**
     * Free this object explicitly, to reduce memory pressure and reflect the
     * object's reuse/death more quickly
     */
    public void free() {
        free(_nativeObject);
        // Zeroing marks the object as freed, so toLong returns zero afterwards and subclasses can
        // reject further use.
        _nativeObject = 0L; // safety
    }
    
    /**
     * Abstract free function, takes the value of the internal object 
     */
    protected abstract void free(long object);

    /**
     * The native value is transient, so serialization never carries it to another process where it
     * would have no meaning.
     */
    private transient long _nativeObject; // the actual value that we hold

    /*
     * In order to be able to implement finalize, we need to
     * put it in a (private) sub-class.
     */
    private final Object finalizerGuardian = new Object() {
        // The guardian is reachable only through this instance. It is finalized along with it and
        // frees the held value if free was never called.
        protected void finalize() {
            free();
        }
    };
}
