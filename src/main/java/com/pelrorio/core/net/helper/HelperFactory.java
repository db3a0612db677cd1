package com.pelrorio.core.net.helper;

/**
 * Builds the loader helper of the class set once by the SDK, a new instance per loader.
 */
public class HelperFactory {
    private static Class<? extends ILoaderHelper> helperClass;

    public static void setHelper(Class<? extends ILoaderHelper> helper) {
        helperClass = helper;
    }

    @SuppressWarnings("unchecked")
    public static <D> ILoaderHelper<D> buildHelper() {
        try {
            return helperClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot build loader helper " + helperClass, e);
        }
    }
}
