package io.selvedex.sdk.domain.model;

/**
 * Marker value of a Result that carries no data.
 */
public final class Empty {

    /**
     * The only instance, since the constructor is private, so identity comparison holds.
     */
    static final Empty INSTANCE = new Empty();

    private Empty() {
    }

    @Override
    public String toString() {
        return "Empty";
    }
}
